/*
 * Runs auto upload as a foreground WorkManager job: startWork shows notification 9 and returns a
 * future whose completer goes to UploadFutureResolver along with this worker. When WorkManager
 * stops the work, onStopped cancels the Job held in uploadJob and records a CancelByStateChanged
 * upload error for AutoUpload.
 */
package com.ixvano.android.photocollection.function.sync.upload

import android.content.Context
import android.os.Build

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import com.google.common.util.concurrent.ListenableFuture
import com.ixvano.AppLogger
import com.ixvano.RequestCode
import com.ixvano.UploadFutureResolver
import com.ixvano.UploadManager
import com.ixvano.android.photocollection.function.content.db.entity.OperationData
import com.ixvano.android.photocollection.function.content.db.entity.data.OperationError

import kotlinx.coroutines.Job

/**
 * [AutoUploadWorker]
 * 自動アップロードを行うWorker
 */
class AutoUploadWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    companion object {
        @JvmField
        val uploadRequestCode = RequestCode(29)
    }

    /**
     * Only onStopped reads it here; it is set to null after cancelling, so a second stop finds no
     * job to cancel.
     */
    @JvmField
    var uploadJob: Job? = null

    override fun onStopped() {
        uploadJob?.let { job ->
            if (job.isActive) job.cancel()
        }
        uploadJob = null
        UploadManager.setOperationError(
            OperationData.Type.AutoUpload,
            OperationError(
                OperationError.Trigger.Upload,
                OperationError.Reason.CancelByStateChanged,
                0
            )
        )
        AppLogger.log("auto upload stopped")
    }

    override fun startWork(): ListenableFuture<Result> {
        val notificationSource = RequestCode.INSTANCE
        // Android 14以降はフォアグラウンドサービス種別を指定する
        val foregroundSpec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundInfo(9, notificationSource.buildNotification(), 1)
        } else {
            ForegroundInfo(9, notificationSource.buildNotification(), 0)
        }
        // 通知を表示してフォアグラウンド実行に切り替える
        // The foreground switch is not awaited.
        setForegroundAsync(foregroundSpec)
        // getFuture calls the resolver at once with a completer; the worker's result is whatever
        // value the completer is later set to, or cancellation if the completer is cancelled.
        return CallbackToFutureAdapter.getFuture(UploadFutureResolver(this, 2))
    }
}
