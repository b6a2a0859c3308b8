package com.ixvano

import android.content.Context
import android.content.Intent
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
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

/** A settings request from another app: it restores the app's settings from their backup, with the request's id. */
object CloudSetRequestHandler {
    fun handleRequest(context: Context, intent: Intent, origin: RequestOrigin) {
        val requestId = intent.getLongExtra(RestoreRequestWorker.EXTRA_REQUEST_ID, 0L)
        AppLogger.instance.debug("restore request $requestId from $origin")
        AppCoroutineScope.launch(Dispatchers.IO) { RestoreRequestWorker.Companion(null).enqueueWorker(requestId) }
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
