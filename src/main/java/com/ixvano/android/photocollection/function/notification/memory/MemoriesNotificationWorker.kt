package com.ixvano.android.photocollection.function.notification.memory

import android.app.PendingIntent
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ixvano.ApiClient
import com.ixvano.RequestCode
import com.ixvano.android.photocollection.R
import com.ixvano.awaitResult
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.TimeUnit

/** Tells the user of today's memory, when the cloud server has one. */
class MemoriesNotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = coroutineScope {
        doWorkCoroutine()
        Result.success()
    }

    companion object {
        const val WORK_NAME = "MemoriesNotificationWorker"
        private const val NOTIFICATION_ID = 10

        /** Asks the server for today's memory and, when there is one, posts a notification that opens the app. */
        suspend fun runners() {
            val memory = awaitResult(ApiClient.service().getMemory()).getOrNull() ?: return
            val context = RequestCode.appContext()
            RequestCode.notify(
                NOTIFICATION_ID,
                context.getString(R.string.MEMORY_TITLE),
                context.getString(R.string.MEMORY_MESSAGE),
                PendingIntent.getActivity(context, NOTIFICATION_ID, RequestCode.launchIntent(NOTIFICATION_ID).putExtra("file_id", memory.fileId),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
        }

        /** Runs the worker once a day while the user is signed in; a pending run stays as it is. */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<MemoriesNotificationWorker>(1, TimeUnit.DAYS).build())
        }

        /** Stops the worker, run or waiting. */
        fun cancel() {
            WorkManager.getInstance(RequestCode.appContext()).cancelUniqueWork(WORK_NAME)
        }
    }
}
