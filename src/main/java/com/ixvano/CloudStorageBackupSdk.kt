package com.ixvano

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.ixvano.android.sdk.cloudstoragebackup.internal.sequence.CompleteChecker
import com.ixvano.android.sdk.cloudstoragebackup.internal.sequence.MessageUtils
import com.ixvano.android.sdk.cloudstoragebackup.internal.sequence.SequenceState
import org.json.JSONObject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The cloud-storage-backup SDK's entry points. The SDK talks to its host app through the host's provider
 * ([HOST]): "backup" stores a JSON object per owner code and service key, "restore" answers it, or -404 when
 * nothing is stored. A request runs in the background; its result comes to the caller's handler as a message:
 * `what` the sequence's result type, `arg1` the result (0 success), `arg2` the request id, `obj` the restored JSON.
 */
object CloudStorageBackup {
    const val HOST = "com.ixvano.android.cloudstoragebackup.host"
    private val HOST_URI = Uri.parse("content://$HOST")
    private val ids = AtomicInteger()
    private val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

    /** Drops the requests not yet sent to the host. */
    internal fun clearQueue() = executor.queue.clear()

    /** Whether the host app is on the device. */
    @JvmStatic
    fun isHostInstalled(context: Context?): Boolean = context?.packageManager?.resolveContentProvider(HOST, 0) != null ||
        context?.contentResolver?.acquireContentProviderClient(HOST)?.also { it.close() } != null

    /** Backup of [data]; returns the request id, or -1 when the request is refused. */
    @JvmStatic
    fun backup(context: Context?, ownerCode: String, serviceKey: String, version: Int, force: Boolean, data: JSONObject, handler: Handler): Int =
        request(context, 111, handler) { extras ->
            extras.putString("data", data.toString())
            extras.putBoolean("force", force)
            extras.putInt("version", version)
            context!!.contentResolver.call(HOST_URI, "backup", "$ownerCode/$serviceKey", extras)
        }

    /** Restore of what was backed up; returns the request id, or -1 when the request is refused. */
    @JvmStatic
    fun restore(context: Context?, ownerCode: String, serviceKey: String, version: Int, handler: Handler): Int =
        request(context, 112, handler) { extras ->
            extras.putInt("version", version)
            context!!.contentResolver.call(HOST_URI, "restore", "$ownerCode/$serviceKey", extras)
        }

    private fun request(context: Context?, sequence: Int, handler: Handler, call: (Bundle) -> Bundle?): Int {
        if (context == null || !isHostInstalled(context) || SequenceState().isRunning()) return -1
        val id = ids.incrementAndGet()
        SequenceState.checker.state = CompleteChecker.State.RUNNING
        // The request leaves for the host from the main thread, after the caller has its id.
        Handler(Looper.getMainLooper()).post { executor.execute {
            val answer = runCatching { call(Bundle()) }.getOrNull()
            val result = answer?.getInt("result", -1) ?: -1
            SequenceState.checker.state = if (result == 0) CompleteChecker.State.SUCCEED else CompleteChecker.State.FAILED
            val json = answer?.getString("data")?.let { JSONObject(it) }
            handler.sendMessage(Message.obtain(handler, MessageUtils.mapSequenceType(sequence), result, id, json))
        } }
        return id
    }
}

/** The SDK's upload queue: clearing it drops the requests not yet sent to the host. */
object UploadQueue {
    @JvmStatic
    fun clear(context: Context): Int {
        CloudStorageBackup.clearQueue()
        return 0
    }
}

/** The SDK's stored authorization with the host: clearing it makes the next request authorize again. */
object AuthData {
    @JvmStatic
    fun clear(context: Context): Int {
        context.getSharedPreferences("cloudstoragebackup", Context.MODE_PRIVATE).edit().clear().apply()
        return 0
    }
}
