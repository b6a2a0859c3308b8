package com.ixvano.android.photocollection.function.sync.upload

import android.content.Context
import android.os.Build

import androidx.work.WorkerParameters

import com.ixvano.CallbackFutureAdapter
import com.ixvano.ForegroundSpec
import com.ixvano.ForegroundUpdateTask
import com.ixvano.ForegroundUpdaterImpl
import com.ixvano.LogRegistry
import com.ixvano.OperationErrorInfo
import com.ixvano.RequestCode
import com.ixvano.ResultFuture
import com.ixvano.UploadFutureResolver
import com.ixvano.UploadManager
import com.ixvano.WorkFuture
import com.ixvano.WorkerBase
import com.ixvano.android.photocollection.function.content.db.entity.OperationData
import com.ixvano.android.photocollection.function.content.db.entity.data.OperationError

import kotlinx.coroutines.Job

/**
 * [AutoUploadWorker]
 * 自動アップロードを行うWorker
 */
class AutoUploadWorker(context: Context, params: WorkerParameters) : WorkerBase(context, params) {
    companion object {
        @JvmField
        val uploadRequestCode = RequestCode(29)
    }

    @JvmField
    var uploadJob: Job? = null

    /**
     * Cancels the upload only if still active, then drops the reference and records the stop as
     * CancelByStateChanged for AutoUpload.
     */
    override fun onStopped() {
        uploadJob?.let { job ->
            if (job.isActive) job.cancel()
        }
        uploadJob = null
        UploadManager.setOperationError(
            OperationData.Type.AutoUpload,
            OperationErrorInfo(
                OperationError.Trigger.Upload,
                OperationError.Reason.CancelByStateChanged,
                0
            )
        )
        LogRegistry.upload.log("auto upload stopped")
    }

    override fun startWork(): WorkFuture {
        val notificationSource = RequestCode.instance
        // Android 14以降はフォアグラウンドサービス種別を指定する
        val foregroundSpec = if (Build.VERSION.SDK_INT >= 34) {
            ForegroundSpec(9, notificationSource.buildNotification(), 1)
        } else {
            ForegroundSpec(9, notificationSource.buildNotification(), 0)
        }
        // 通知を表示してフォアグラウンド実行に切り替える
        val foregroundUpdater = workerParams.foregroundUpdater as ForegroundUpdaterImpl
        val result = ResultFuture()
        // The foreground switch is queued on the task executor and not awaited.
        foregroundUpdater.taskExecutor.execute(
            ForegroundUpdateTask(foregroundUpdater, result, workerParams.id, foregroundSpec, appContext)
        )
        // The returned future comes from UploadFutureResolver, and the foreground result is not
        // passed to it.
        return CallbackFutureAdapter.getFuture(UploadFutureResolver(this, 2))
    }
}
