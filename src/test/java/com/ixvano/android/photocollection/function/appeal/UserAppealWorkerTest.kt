/*
 * Checks the user-appeal unique work. The app must hold one pending run whose scheduled time falls
 * exactly on a slot from PeriodicIntervalWorker.intervals, and a restart must keep that same run.
 * Running it posts a reminder only when the stored last-use time lies at least an hour back.
 * queued() reads and checks the pending run, and the helper below forces that run through
 * WorkManager and waits for its successor.
 */
package com.ixvano.android.photocollection.function.appeal

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ixvano.android.photocollection.base.PeriodicIntervalWorker
import com.ixvano.testing.AndroidHost
import com.ixvano.testing.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId

@RunWith(AndroidHost::class)
class UserAppealWorkerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val preferences = context.getSharedPreferences("user_appeal", Context.MODE_PRIVATE)
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    private val work = WorkManager.getInstance(context)

    /** The run that the app has queued, which must fall on a slot. */
    private fun queued(): WorkInfo {
        // single fails when there is no unfinished run or more than one, so every call also proves
        // the work stays unique.
        val info = work.getWorkInfosForUniqueWork("UserAppealWorker").get().single { !it.state.isFinished }
        val time = Instant.ofEpochMilli(info.nextScheduleTimeMillis).atZone(ZoneId.systemDefault()).toLocalTime()
        // The seconds must be zero as well, so a run at 10:40:00 passes and one at 10:40:30 fails.
        assertTrue("$time is a slot", Pair(time.hour, time.minute) in PeriodicIntervalWorker.intervals && time.second == 0)
        return info
    }

    /** The queued run's slot comes when the user was away for [minutes]: WorkManager runs it, and the next slot is queued. */
    private fun runTheQueuedRunAfterMinutesAway(minutes: Long) {
        // commit writes synchronously, so the time is stored before the worker can read it.
        preferences.edit().putLong("last_used", System.currentTimeMillis() - minutes * 60_000).commit()
        val due = queued().id
        // Updating the due request by its id with a request that has no delay makes WorkManager
        // run it now rather than at its slot.
        work.updateWork(OneTimeWorkRequestBuilder<UserAppealWorker>().setId(due).build()).get()
        await("the run") { work.getWorkInfoById(due).get()!!.state == WorkInfo.State.SUCCEEDED }
        await("the next run") { work.getWorkInfosForUniqueWork("UserAppealWorker").get().any { it.state == WorkInfo.State.ENQUEUED } }
        // A new id shows that the worker queued a successor rather than leaving the old run
        // pending.
        assertNotEquals(due, queued().id)
    }

    @Test
    fun appStartQueuesTheNextSlotAndARestartKeepsIt() {
        val first = queued()
        assertEquals(WorkInfo.State.ENQUEUED, first.state)
        (context as Application).onTerminate()
        context.onCreate()
        assertEquals(first.id, queued().id)
    }

    @Test
    fun remindsAfterAnHourAway() {
        runTheQueuedRunAfterMinutesAway(60)
        // Sixty minutes is the boundary that posts the reminder under notification id 8.
        assertEquals("New photos are waiting", notifications.getNotification(8).extras.getString("android.title"))
    }

    @Test
    fun staysQuietBelowAnHour() {
        // One minute short of the hour leaves id 8 unposted.
        runTheQueuedRunAfterMinutesAway(59)
        assertNull(notifications.getNotification(8))
    }

    @Test
    fun intervalsAreTheTwentyHalfHourSlots() {
        // (10..19) gives ten hours, each with :10 then :40, so the list runs 10:10, 10:40, 11:10 …
        // 19:40, twenty pairs, and assertEquals also checks their order.
        val expected = (10..19).flatMap { listOf(Pair(it, 10), Pair(it, 40)) }
        assertEquals(expected, PeriodicIntervalWorker.intervals)
    }
}
