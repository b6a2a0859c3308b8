package com.ixvano.android.photocollection.function.appeal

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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidHost::class)
class UserAppealWorkerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val preferences = context.getSharedPreferences("user_appeal", Context.MODE_PRIVATE)
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun runAfterMinutesAway(minutes: Long) {
        preferences.edit().putLong("last_used", System.currentTimeMillis() - minutes * 60_000).remove("last_interval").commit()
        val request = OneTimeWorkRequestBuilder<UserAppealWorker>().build()
        val work = WorkManager.getInstance(context)
        work.enqueue(request)
        await("the worker") { work.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
        assertNotNull("the run is recorded", preferences.getString("last_interval", null))
    }

    @Test
    fun appStartSchedulesTheNextSlot() {
        val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("UserAppealWorker").get()
        assertEquals(WorkInfo.State.ENQUEUED, infos.single().state)
    }

    @Test
    fun remindsAfterAnHourAway() {
        runAfterMinutesAway(60)
        assertEquals("New photos are waiting", notifications.getNotification(8).extras.getString("android.title"))
    }

    @Test
    fun staysQuietBelowAnHour() {
        runAfterMinutesAway(59)
        assertNull(notifications.getNotification(8))
    }

    @Test
    fun intervalsAreTheTwentyHalfHourSlots() {
        val expected = (10..19).flatMap { listOf(Pair(it, 10), Pair(it, 40)) }
        assertEquals(expected, PeriodicIntervalWorker.intervals)
    }
}
