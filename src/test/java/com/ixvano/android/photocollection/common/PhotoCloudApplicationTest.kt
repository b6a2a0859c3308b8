package com.ixvano.android.photocollection.common

import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ixvano.ModernNetworkStateListener
import com.ixvano.NetworkMonitor
import com.ixvano.android.photocollection.function.migration.AuthSession
import com.ixvano.testing.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PhotoCloudApplicationTest {
    private val app = ApplicationProvider.getApplicationContext<PhotoCloudApplication>()

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

    @Test
    fun onCreateRunsTheWholeStartUp() {
        assertSame(app, PhotoCloudApplication.Companion.getInstance())
        val keys = FirebaseCrashlytics.getInstance().customKeys
        assertEquals(false, keys["always_finish_activities"])
        assertEquals(Build.ID, keys["device_build_number"])
        assertTrue(WorkManager.isInitialized())
        assertEquals(AuthSession.CURRENT_VERSION, app.settings.valueLazy.value.get())
        // The app comes to the foreground: the newsletter observer, tied to the process lifecycle, gets the list.
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
        await("the newsletter observer") { app.stateHolder.value!!.isNotEmpty() }
        assertSame(ModernNetworkStateListener, NetworkMonitor.stateListener)
        assertTrue(shadowOf(NetworkMonitor.getConnectivityManager()).networkCallbacks.contains(NetworkMonitor.networkCallback))
        app.onTerminate()
        assertFalse(shadowOf(NetworkMonitor.getConnectivityManager()).networkCallbacks.contains(NetworkMonitor.networkCallback))
    }

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    private fun atSdk(sdk: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    @Test
    fun permissionQueriesFollowTheApiLevel() {
        atSdk(29)
        assertFalse(app.hasMediaAccess())
        grant("android.permission.WRITE_EXTERNAL_STORAGE")
        assertTrue(app.hasStoragePermission())
        assertTrue(app.hasNotificationPermission())

        atSdk(32)
        assertFalse(app.hasStoragePermission())
        grant("android.permission.READ_EXTERNAL_STORAGE")
        assertTrue(app.hasStoragePermission())

        atSdk(33)
        grant("android.permission.READ_MEDIA_IMAGES")
        assertFalse("both media permissions are needed", app.hasStoragePermission())
        assertFalse(app.hasNotificationPermission())
        grant("android.permission.READ_MEDIA_VIDEO", "android.permission.POST_NOTIFICATIONS")
        assertTrue(app.hasStoragePermission())
        assertTrue(app.hasNotificationPermission())

        shadowOf(app).denyPermissions("android.permission.READ_MEDIA_VIDEO")
        atSdk(33)
        grant("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
        assertFalse("partial access exists only from 34", app.hasMediaAccess())
        atSdk(34)
        assertTrue(app.hasVisualMediaPermission())
        assertTrue(app.hasMediaAccess())
    }
}
