/*
 * Periodic background job that reads an interval and a diff from the shared tracker off the main
 * thread and posts an appeal notification when the diff is high enough. It then always hands the
 * interval to UserAppealTracker.update and reports success with no output data.
 */
package com.ixvano.android.photocollection.function.appeal

import android.app.PendingIntent
import android.content.Context
import androidx.work.Data as WorkData
import androidx.work.ListenableWorker.Result.Success as SuccessResult
import androidx.work.WorkerParameters
import com.ixvano.AppLogger
import com.ixvano.RequestCode
import com.ixvano.UserAppealTracker
import com.ixvano.android.photocollection.R
import com.ixvano.android.photocollection.base.PeriodicIntervalWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserAppealWorker(context: Context, params: WorkerParameters) :
    PeriodicIntervalWorker(context, params) {

    companion object {
        @JvmField
        val tracker = UserAppealTracker()
    }

    override suspend fun doWork(): SuccessResult {
        // The tracker read runs on Dispatchers.IO so it does not block the worker's calling
        // thread.
        val (interval, diff) = withContext(Dispatchers.IO) {
            tracker.loadIntervalAndDiff()
        }

        AppLogger.log("run UserAppealWorker: diff=$diff")

        // Show the appeal notification once the diff reaches 60.
        if (diff >= 60) {
            val title = RequestCode.appContext().getString(R.string.USER_APPEAL_TITLE)
            val message = RequestCode.appContext().getString(R.string.USER_APPEAL_MESSAGE)
            RequestCode.notify(
                8,
                title,
                message,
                PendingIntent.getActivity(
                    RequestCode.appContext(),
                    8,
                    RequestCode.launchIntent(8),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }

        // This runs whether or not a notification was shown.
        UserAppealTracker.update(interval)
        return SuccessResult(WorkData.EMPTY)
    }
}
