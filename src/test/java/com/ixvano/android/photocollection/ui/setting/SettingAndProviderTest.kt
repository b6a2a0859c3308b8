/*
 * Tests the settings screen and the upload-state content provider that other apps query. row reads
 * the provider's single row as a map from column name to string, with null where the column is
 * null. The tests change settings through the screen or AutoUploadSettings and check how each
 * change shows up in that row. The notification test also lowers Build.VERSION.SDK_INT, which
 * restoreSdk resets after every test.
 */
package com.ixvano.android.photocollection.ui.setting

import android.net.Uri
import android.os.Build
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixvano.SettingStore
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.setting.AutoUploadSettings
import com.ixvano.testing.AndroidHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidHost::class)
class SettingAndProviderTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PhotoCloudApplication>()
    /**
     * The provider's authority and upload_state path; a query on any other path returns no cursor.
     */
    private val uri = Uri.parse("content://com.ixvano.android.photocollection.uploadstateprovider/upload_state")

    /**
     * SDK_INT is a static field that the notification test sets to 32; resetting it to 35 keeps
     * later tests from inheriting that value.
     */
    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

    /** The provider's row, as another app reads it. */
    private fun row(): Map<String, Any?> = app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
        c.moveToFirst()
        // Every value is read as a string, so numbers compare as text such as "1".
        c.columnNames.associateWith { if (c.isNull(c.getColumnIndex(it))) null else c.getString(c.getColumnIndex(it)) }
    }

    @Test
    fun changedSettingsShowInTheProvider() {
        app.setLoggedIn(true)
        app.uploadPreferences.lastUploadDatePreference.value.save("20261201120000")
        ActivityScenario.launch(SettingActivity::class.java).use {
            compose.onNodeWithText("Auto upload").assertExists()
            assertEquals("0", row()["auto_backup"])
            // Clicking the four options sets the network, file type, timing and file range; each
            // of them then shows as 1 in the row.
            for (choice in listOf("Any network", "Photos only", "Only while charging", "All files on this device")) {
                compose.onNodeWithText(choice).performScrollTo().performClick()
            }
        }
        // Enabled on any network, auto_backup reads 2, and switching the network to Wi-Fi turns it
        // into 1. The column therefore carries both whether uploading is on and on which networks,
        // while the earlier 0 was read with uploading still off.
        AutoUploadSettings.setEnabled(true)
        assertEquals(mapOf("login_state" to "1", "auto_backup" to "2", "backup_network" to "1", "backup_files" to "1",
            "backup_file_type" to "1", "backup_timing" to "1", "last_upload_date" to "20261201120000"), row())
        AutoUploadSettings.setNetworkType(AutoUploadSettings.NetworkType.WiFi)
        assertEquals("1", row()["auto_backup"])
    }

    @Test
    fun loggedOutRowHidesTheBackupStateAndDate() {
        AutoUploadSettings.setEnabled(true)
        app.uploadPreferences.lastUploadDatePreference.value.save("20261201120000")
        val row = row()
        // Logged out, the row reports auto backup 0 and no last upload date, even though uploading
        // is enabled and a date is saved.
        assertEquals("0", row["login_state"])
        assertEquals("0", row["auto_backup"])
        assertNull(row["last_upload_date"])
        // A path other than upload_state yields a null cursor.
        assertNull(app.contentResolver.query(Uri.parse("content://com.ixvano.android.photocollection.uploadstateprovider/other"), null, null, null, null))
    }

    @Test
    fun notificationsAskForThePermissionFromApi33() {
        ActivityScenario.launch(SettingActivity::class.java).use { it.onActivity { activity ->
            val store = activity.getViewModel() as SettingStore
            // The second toggle on the screen is the notification switch.
            val notificationSwitch = compose.onAllNodes(isToggleable())[1]
            notificationSwitch.performScrollTo().performClick()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), request.requestedPermissions.toList())
            // 0 is PackageManager.PERMISSION_GRANTED, so the granted answer turns notifications
            // on.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
            assertTrue(store.notifications.value)

            notificationSwitch.performClick()
            assertFalse(store.notifications.value)
            shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS")
            // Below API 33, enabling notifications asks nothing. The setting turns on even with
            // the permission denied, and the last request stays the earlier one.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
            notificationSwitch.performClick()
            assertTrue("below 33 no permission is asked", store.notifications.value)
            assertEquals(request, shadowOf(activity).lastRequestedPermission)
        } }
    }
}
