/*
 * Receives the backup SDK's result messages on a background thread and reports each backup's
 * outcome to a callback on the main thread.
 */
package com.ixvano.android.photocollection.function.backup

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.ixvano.AppLogger
import com.ixvano.android.photocollection.common.PhotoCloudApplication

/** A thread that takes the backup SDK's result messages. */
abstract class MessageHandlerThread(name: String) : HandlerThread(name) {
    /**
     * Built on first use from the thread's looper, so the thread must be started before
     * getThreadHandler is called; returning true marks every message as handled.
     */
    private val handler by lazy { Handler(looper) { receiveMessage(it); true } }

    abstract fun receiveMessage(msg: Message)

    override fun getThreadHandler(): Handler = handler
}

/** Takes the result of a backup (264): success clears the "backup needed" flag. */
class BackUpHandlerThread : MessageHandlerThread("BackUpThread") {
    /**
     * Must be set through setCallback before any result arrives, or reading it throws.
     */
    private lateinit var mResultCallback: (Boolean) -> Unit

    fun setCallback(callback: (Boolean) -> Unit) {
        mResultCallback = callback
    }

    override fun receiveMessage(msg: Message) {
        // All three must hold: a reply with arg1 0 but an arg2 that is not the current request id
        // still counts as failed and logs "failed: 0".
        val success = msg.arg2 == CloudStorageBackUpManager.currentBackUpRequestId && msg.what == 264 && msg.arg1 == 0
        if (success) PhotoCloudApplication.instance.settings.backupNeeded().update(false)
        AppLogger.instance.debug("backup ${if (success) "complete" else "failed: ${msg.arg1}"}.")
        Handler(Looper.getMainLooper()).post { mResultCallback(success) }
    }
}
