/*
 * Hands incoming FCM messages and new registration tokens to coroutines on AppCoroutineScope,
 * logging each message's data first; messages go to PushMessageHandler on Default, tokens to
 * TokenRefreshHandler on IO.
 */
package com.ixvano.android.photocollection.function.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixvano.AppCoroutineScope
import com.ixvano.AppLogger
import com.ixvano.PushMessageHandler
import com.ixvano.RefreshAccess
import com.ixvano.TokenRefreshHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * [FcmListenerService]
 * プッシュ通知受信時に呼ばれる
 */
class FcmListenerService : FirebaseMessagingService() {
    companion object {
        @JvmField
        val serviceScope = RefreshAccess(24)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Data {a=1, b=2} logs as "onReceive Push Message: {a=1, b=2}", and an empty map logs
        // "{}".
        AppLogger.log("onReceive Push Message: ${message.data.entries.joinToString(prefix = "{", postfix = "}") { "${it.key}=${it.value}" }}")
        AppCoroutineScope.launch(Dispatchers.Default) {
            PushMessageHandler(message)
        }
    }

    override fun onNewToken(token: String) {
        AppCoroutineScope.launch(Dispatchers.IO) {
            TokenRefreshHandler(token)
        }
    }
}
