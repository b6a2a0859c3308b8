/*
 * Cancels the attention-update alarm and, on a broadcast carrying ACTION, runs
 * AttentionUpdateAction in a coroutine; the companion's request code, action and receiver class
 * identify the alarm's PendingIntent.
 */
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

        /** Stops the update request's alarm: the app only sets [hours] 0, at logout. */
        fun schedule(context: Context, hours: Int) {
            // AlarmManager cancels the alarms whose PendingIntent equals this one by request code,
            // action and target class, so these must match the ones used when the alarm was set.
            context.getSystemService(AlarmManager::class.java)!!.cancel(PendingIntent.getBroadcast(context, requestCode.code,
                Intent(ACTION).setClass(context, AttentionUpdateReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            "com.ixvano.android.dhome.home.ATTENTION_UPDATE_REQUEST" -> {
                context?.let {
                    // The work leaves the receiver's thread for the Default dispatcher; a null
                    // intent, any other action or a null context launches nothing.
                    AppCoroutineScope.launch(Dispatchers.Default) {
                        AttentionUpdateAction(it)
                    }
                }
            }
        }
    }
}
