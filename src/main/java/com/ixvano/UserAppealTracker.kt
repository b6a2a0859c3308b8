package com.ixvano

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.ixvano.android.photocollection.base.PeriodicIntervalWorker
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.appeal.UserAppealWorker
import org.threeten.bp.Duration
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import java.util.concurrent.TimeUnit

/**
 * When the user last used the app, and the appeal worker's runs. The worker runs at the time slots of
 * [PeriodicIntervalWorker.intervals] (hour to minute).
 */
class UserAppealTracker {
    /** The slot of this run, and the minutes since the user last used the app. */
    fun loadIntervalAndDiff(): Pair<Pair<Int, Int>, Long> {
        val now = System.currentTimeMillis()
        val lastUsed = preferences().getLong(LAST_USED, 0L).takeIf { it != 0L } ?: now.also { markUsed(it) }
        return slotAt(LocalTime.now()) to TimeUnit.MILLISECONDS.toMinutes(now - lastUsed)
    }

    companion object {
        private const val LAST_USED = "last_used"
        private const val WORK = "UserAppealWorker"

        private fun preferences() = PhotoCloudApplication.instance.getSharedPreferences("user_appeal", Context.MODE_PRIVATE)

        @Suppress("UNCHECKED_CAST")
        private val slots get() = PeriodicIntervalWorker.intervals as List<Pair<Int, Int>>

        /** The latest slot at or before [time]; before the first slot of the day, the first one. */
        private fun slotAt(time: LocalTime) = slots.lastOrNull { !LocalTime.of(it.first, it.second).isAfter(time) } ?: slots.first()

        /** The user uses the app now. */
        @JvmStatic
        fun markUsed(at: Long = System.currentTimeMillis()) {
            preferences().edit().putLong(LAST_USED, at).apply()
        }

        /** The run of slot [interval] ends: the run of the next slot follows it. */
        @JvmStatic
        fun update(interval: Pair<Int, Int>) = schedule(PhotoCloudApplication.instance, ExistingWorkPolicy.APPEND_OR_REPLACE)

        /** Runs the worker at the next slot, today or tomorrow; at process start, a pending run stays as it is. */
        @JvmStatic
        fun schedule(context: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP) {
            val now = LocalDateTime.now()
            val next = slots.map { now.toLocalDate().atTime(it.first, it.second) }.firstOrNull { it.isAfter(now) }
                ?: now.toLocalDate().plusDays(1).atTime(slots.first().first, slots.first().second)
            val request = OneTimeWorkRequestBuilder<UserAppealWorker>()
                .setInitialDelay(Duration.between(now, next).toMillis(), TimeUnit.MILLISECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(WORK, policy, request)
        }
    }
}
