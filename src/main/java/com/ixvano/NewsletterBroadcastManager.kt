/*
 * Posts and cancels newsletter notifications, and logs analytics events to logcat. A notification
 * from notify broadcasts to NotificationReceiver when tapped. cancelNotification removes it again.
 * Both find the notification by the tag and the message's row id, so those two must stay in step.
 */
package com.ixvano

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.ixvano.android.photocollection.R
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter
import com.ixvano.android.photocollection.function.notification.NotificationReceiver

/** Newsletter notifications and analytics events. A notification's id is its message's row id. */
object NewsletterBroadcastManager {
    const val ACTION_SELECT_NOTIFICATION = "com.ixvano.android.photocollection.notification.SELECT_NOTIFICATION"
    private const val CHANNEL = "newsletter"
    private const val TAG = "newsletter"

    fun logEvent(event: AnalyticsEvent) {
        Log.i("Analytics", "${event.name} ${event.params}")
    }

    /** Posts the message; tapping it sends [ACTION_SELECT_NOTIFICATION] with its id to [NotificationReceiver]. */
    fun notify(message: Newsletter) {
        val context: Context = PhotoCloudApplication.Companion.getInstance()
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // The channel is created on every call. Creating a channel with an id that already exists
        // does not add a second channel.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.NEWSLETTER_CHANNEL), NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(context, NotificationReceiver::class.java)
            .setAction(ACTION_SELECT_NOTIFICATION)
            .putExtra("notification_id", message.id.toInt())
        // The row id is also the request code, so each message gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id. toInt()
        // keeps only the low 32 bits of the Long id.
        val tap = PendingIntent.getBroadcast(context, message.id.toInt(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(message.title)
            .setContentText(message.message)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        manager.notify(TAG, message.id.toInt(), notification)
    }

    fun cancelNotification(message: Newsletter) {
        (PhotoCloudApplication.Companion.getInstance().getSystemService(NotificationManager::class.java))!!.cancel(TAG, message.id.toInt())
    }
}
