package com.ixvano

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.ixvano.android.photocollection.R
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.newsletter.repository.NewsletterRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The app's notification and screen hub. An instance carries a component's request code. */
class RequestCode(@JvmField val code: Int) {

    /** A tapped newsletter notification: the message is marked opened and reported through the repository. */
    fun selectNotification(id: Int) {
        AppCoroutineScope.launch(Dispatchers.IO) {
            NewsletterRepository.loadAndTrackMessage(id.toLong())
        }
    }

    /** The ongoing notification of the auto upload, shown while its worker runs in the foreground. */
    fun buildNotification(): Notification {
        channel()
        return NotificationCompat.Builder(appContext(), CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(appContext().getString(R.string.UPLOAD_NOTIFICATION))
            .setOngoing(true)
            .build()
    }

    companion object {
        @JvmField
        val INSTANCE = RequestCode(0)

        private const val CHANNEL = "general"

        @JvmStatic
        fun appContext(): Context = PhotoCloudApplication.Companion.getInstance()

        /** Posts notification [id] that opens [intent] when tapped. */
        @JvmStatic
        fun notify(id: Int, title: String, message: String, intent: PendingIntent) {
            channel().notify(id, NotificationCompat.Builder(appContext(), CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build())
        }

        private fun channel(): NotificationManager = appContext().getSystemService(NotificationManager::class.java)!!.apply {
            createNotificationChannel(NotificationChannel(CHANNEL, appContext().getString(R.string.GENERAL_CHANNEL), NotificationManager.IMPORTANCE_DEFAULT))
        }

        /** The intent that opens the app at its launcher screen, for notification [id]. */
        @JvmStatic
        fun launchIntent(id: Int): Intent =
            (appContext().packageManager.getLaunchIntentForPackage(appContext().packageName) ?: Intent(Intent.ACTION_MAIN).setPackage(appContext().packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("notification_id", id)

        /** What the screen in front does on a forced version-up, and on logout. */
        @JvmStatic
        var onForceVersionUp: () -> Unit = {}

        @JvmStatic
        var onLogout: () -> Unit = {}

        /** The activity in the foreground, if any. */
        @JvmStatic
        var foregroundActivity: Activity? = null
    }
}
