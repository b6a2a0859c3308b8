package com.ixvano.android.photocollection.function.backup

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.common.util.concurrent.ListenableFuture

/** Backs the settings up for a CloudSet request, beside [RestoreRequestWorker], and tells the CloudSet app the outcome. */
class BackupRequestWorker(context: Context, params: WorkerParameters) : BulkRequestWorker(context, params) {
    override fun startWork(): ListenableFuture<Result> {
        val requestId = inputData.getLong(CloudStorageBackUpManager.DATA_KEY_REQUEST_ID, 0L)
        return CallbackToFutureAdapter.getFuture { completer ->
            CloudStorageBackUpManager.requestBackup { success ->
                sendBroadCast(requestId, ProcessType.Backup, success)
                completer.set(if (success) Result.success() else Result.failure())
            }
            "backup $requestId"
        }
    }

    companion object {
        private const val WORKER_NAME = "BackupRequestWorker"

        /** Runs the backup of request [requestId], unless one runs or waits already. */
        fun enqueueWorker(requestId: Long) {
            getManager().enqueueUniqueWork(WORKER_NAME, ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<BackupRequestWorker>()
                .setInputData(workDataOf(CloudStorageBackUpManager.DATA_KEY_REQUEST_ID to requestId)).build())
        }
    }
}
