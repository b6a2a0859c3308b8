package com.ixvano.android.photocollection.function.backup

import android.content.Context
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ixvano.android.photocollection.common.PhotoCloudApplication

/** A worker that answers a settings request of the CloudSet app, and tells it the outcome. */
abstract class BulkRequestWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    enum class ProcessType { Backup, Restore }

    /** Broadcasts the outcome of request [requestId] to the CloudSet app. */
    fun sendBroadCast(requestId: Long, type: ProcessType, success: Boolean) {
        applicationContext.sendBroadcast(
            Intent(ACTION_RESULT).setPackage(CLOUD_SET_PACKAGE)
                .putExtra("application", "PHOTOCOLLECTION")
                .putExtra("request_id", requestId)
                .putExtra("process", type.name)
                .putExtra("result", success)
        )
    }

    companion object {
        const val ACTION_RESULT = "com.ixvano.android.cloudset.action.REQUEST_RESULT"
        const val CLOUD_SET_PACKAGE = "com.ixvano.android.cloudset"

        @JvmStatic
        fun getManager(): WorkManager = WorkManager.getInstance(PhotoCloudApplication.instance)
    }
}
