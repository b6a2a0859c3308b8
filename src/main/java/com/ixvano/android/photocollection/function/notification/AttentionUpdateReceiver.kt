package com.ixvano.android.photocollection.function.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.ixvano.AppCoroutineScope
import com.ixvano.AttentionUpdateAction
import com.ixvano.RequestCode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * [AttentionUpdateReceiver]
 * 注目お届けのデータを更新
 */
class AttentionUpdateReceiver : BroadcastReceiver() {
    companion object {
        @JvmField
        val requestCode = RequestCode(25)

        const val ACTION = "com.ixvano.android.dhome.home.ATTENTION_UPDATE_REQUEST"

        /** Sends the update request every [hours] hours from now on; 0 stops it. */
        fun schedule(context: Context, hours: Int) {
            val alarms = context.getSystemService(AlarmManager::class.java)!!
            val request = PendingIntent.getBroadcast(context, requestCode.code,
                Intent(ACTION).setClass(context, AttentionUpdateReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            if (hours == 0) {
                alarms.cancel(request)
            } else {
                val interval = hours * AlarmManager.INTERVAL_HOUR
                alarms.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, request)
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Only the ATTENTION_UPDATE_REQUEST action is handled; a null intent or any other action
        // does nothing.
        when (intent?.action) {
            "com.ixvano.android.dhome.home.ATTENTION_UPDATE_REQUEST" -> {
                context?.let {
                    // The update is launched and not awaited, so onReceive returns at once; a null
                    // context skips it.
                    AppCoroutineScope.launch(Dispatchers.Default) {
                        AttentionUpdateAction(it)
                    }
                }
            }
        }
    }
}
