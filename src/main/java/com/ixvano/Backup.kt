package com.ixvano

import android.content.Context
import android.content.Intent
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import com.ixvano.android.photocollection.function.backup.BackupRequestWorker
import com.ixvano.android.photocollection.function.backup.BulkRequestWorker
import com.ixvano.android.photocollection.function.backup.CloudStorageBackUpManager
import com.ixvano.android.photocollection.function.backup.RestoreRequestWorker
import com.ixvano.android.photocollection.function.setting.AutoUploadSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Analytics of the auto-upload settings. */
object EventReporter {
    sealed class Event {
        data class AutoUploadEnabled(
            val networkType: AutoUploadSettings.NetworkType, val fileRange: AutoUploadSettings.FileRange,
            val fileCategory: AutoUploadSettings.FileCategory, val timing: AutoUploadSettings.Timing,
        ) : Event()

        object AutoUploadDisabled : Event()
    }

    fun send(event: Event) = NewsletterBroadcastManager.logEvent(AnalyticsEvent("auto_upload", mapOf("event" to event.toString())))
}

/** Where a settings request comes from. */
enum class RequestOrigin { CLOUD_SET }

/**
 * A settings request from another app, with the request's id: it backs the app's settings up when its "process" is
 * Backup, and otherwise restores them from their backup.
 */
object CloudSetRequestHandler {
    fun handleRequest(context: Context, intent: Intent, origin: RequestOrigin) {
        val requestId = intent.getLongExtra(CloudStorageBackUpManager.DATA_KEY_REQUEST_ID, 0L)
        val process = intent.getStringExtra("process")
        AppLogger.instance.debug("request $requestId ($process) from $origin")
        AppCoroutineScope.launch(Dispatchers.IO) {
            if (process == BulkRequestWorker.ProcessType.Backup.name) BackupRequestWorker.enqueueWorker(requestId)
            else RestoreRequestWorker.Companion(null).enqueueWorker(requestId)
        }
    }
}

/** Runs the restore of [worker] for request [requestId] and completes the worker's future with its outcome. */
class RestoreWorkResolver(private val worker: RestoreRequestWorker, private val requestId: Long) :
    CallbackToFutureAdapter.Resolver<ListenableWorker.Result> {
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): Any {
        RestoreRequestWorker.startRestore(worker, requestId, completer)
        return "restore $requestId"
    }
}
