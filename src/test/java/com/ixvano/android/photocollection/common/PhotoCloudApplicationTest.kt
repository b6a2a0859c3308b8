/*
 * Checks the application's start-up and its permission queries under Robolectric. The start-up
 * test asserts what onCreate and the first screen leave behind: Crashlytics keys, WorkManager, the
 * data version, the process lifecycle, the newsletter count, the last-use timestamp and the
 * network callback that onTerminate removes. The permission test changes Build.VERSION.SDK_INT
 * through reflection to walk the API levels. Because SDK_INT is a static field, the @After hook
 * sets it back to 35 after each test.
 */
package com.ixvano.android.photocollection.common

import android.content.Context
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ixvano.ModernNetworkStateListener
import com.ixvano.NetworkMonitor
import com.ixvano.android.photocollection.function.migration.DataMigration
import com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter
import com.ixvano.android.photocollection.function.newsletter.repository.NewsletterRepository
import com.ixvano.android.photocollection.ui.auth.AuthActivity
import com.ixvano.testing.AndroidHost
import com.ixvano.testing.await
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.threeten.bp.LocalDateTime

/**
 * The manifest's start-up provider attaches the process lifecycle once per JVM (androidx.startup keeps it), as once
 * per process: each test class gets a fresh JVM, and the start-up test runs first in it.
 */
@RunWith(AndroidHost::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PhotoCloudApplicationTest {
    /**
     * The application object that the manifest created, typed as PhotoCloudApplication so its own
     * members can be called.
     */
    private val app = ApplicationProvider.getApplicationContext<PhotoCloudApplication>()

    /**
     * atSdk writes a static field that the whole JVM shares, so each test ends with SDK_INT set
     * back to 35.
     */
    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

    /**
     * Under NAME_ASCENDING this test sorts before permissionQueriesFollowTheApiLevel ("o" comes
     * before "p"), so it is the one that sees the JVM's single start-up.
     */
    @Test
    fun onCreateRunsTheWholeStartUp() {
        assertSame(app, PhotoCloudApplication.Companion.getInstance())
        val keys = FirebaseCrashlytics.getInstance().customKeys
        assertEquals(false, keys["always_finish_activities"])
        assertEquals(Build.ID, keys["device_build_number"])
        assertTrue(WorkManager.isInitialized())
        // onCreate must have run the data migration up to CURRENT_VERSION.
        assertEquals(DataMigration.CURRENT_VERSION, app.settings.dataVersion.value.get())
        // Seeds the newsletter table on the IO dispatcher with three rows, two Unopened and one
        // Opened.
        runBlocking(Dispatchers.IO) {
            NewsletterRepository.database.clearAllTables()
            listOf(Newsletter.State.Unopened, Newsletter.State.Opened, Newsletter.State.Unopened).forEachIndexed { i, state ->
                NewsletterRepository.database.newsletterDao().insert(
                    Newsletter("m$i", Newsletter.Service.Information, LocalDateTime.now(), null, "t$i", "b$i", state, null, null))
            }
        }
        // The launcher screen starts: the process comes to the foreground, the newsletter observer gets the list
        // and the app's lifecycle observer records the use.
        Robolectric.buildActivity(AuthActivity::class.java).setup()
        assertEquals(Lifecycle.State.RESUMED, ProcessLifecycleOwner.get().lifecycle.currentState)
        // The unopened count is published as text: two Unopened rows give "2". It is polled
        // because the observer delivers it asynchronously.
        await("the unopened count") { app.stateHolder.value == "2" }
        assertTrue(app.getSharedPreferences("user_appeal", Context.MODE_PRIVATE).getLong("last_used", 0) > 0)
        assertSame(ModernNetworkStateListener, NetworkMonitor.stateListener)
        // Start-up must register the monitor's callback with the connectivity manager; onTerminate
        // must remove it again.
        assertTrue(shadowOf(NetworkMonitor.getConnectivityManager()).networkCallbacks.contains(NetworkMonitor.networkCallback))
        app.onTerminate()
        assertFalse(shadowOf(NetworkMonitor.getConnectivityManager()).networkCallbacks.contains(NetworkMonitor.networkCallback))
    }

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    private fun atSdk(sdk: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    @Test
    fun permissionQueriesFollowTheApiLevel() {
        // At 29, WRITE_EXTERNAL_STORAGE alone counts as storage permission, and notifications need
        // no grant.
        atSdk(29)
        assertFalse(app.hasMediaAccess())
        grant("android.permission.WRITE_EXTERNAL_STORAGE")
        assertTrue(app.hasStoragePermission())
        assertTrue(app.hasNotificationPermission())

        atSdk(32)
        // From 32 the write grant no longer counts; READ_EXTERNAL_STORAGE is needed.
        assertFalse(app.hasStoragePermission())
        grant("android.permission.READ_EXTERNAL_STORAGE")
        assertTrue(app.hasStoragePermission())

        // From 33, storage needs both READ_MEDIA_IMAGES and READ_MEDIA_VIDEO, and notifications
        // need POST_NOTIFICATIONS.
        atSdk(33)
        grant("android.permission.READ_MEDIA_IMAGES")
        assertFalse("both media permissions are needed", app.hasStoragePermission())
        assertFalse(app.hasNotificationPermission())
        grant("android.permission.READ_MEDIA_VIDEO", "android.permission.POST_NOTIFICATIONS")
        assertTrue(app.hasStoragePermission())
        assertTrue(app.hasNotificationPermission())

        // With video denied, only the partial-selection permission remains for media.
        shadowOf(app).denyPermissions("android.permission.READ_MEDIA_VIDEO")
        atSdk(33)
        grant("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
        // At 33 the partial grant does not count as media access; at 34 it does.
        assertFalse("partial access exists only from 34", app.hasMediaAccess())
        atSdk(34)
        assertTrue(app.hasVisualMediaPermission())
        assertTrue(app.hasMediaAccess())
    }
}
