/*
 * Tests the image picker against a media store that this run fills itself. DeviceMediaStore is
 * installed under the MediaStore authority before each test. It lists the names in its companion
 * images with ids 1, 2 and 3 in list order and serves the same PNG bytes for any file opened.
 * setUp also logs the user in and grants media read permissions. The tests then pick an image by
 * its label, cancel with back, check the logged-out refusal, walk through the permission request
 * and check the empty state.
 */
package com.ixvano.android.photocollection.ui.other

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.content.pm.PackageManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.auth.LoginManager
import com.ixvano.android.photocollection.ui.other.s02.ImagePickerActivity
import com.ixvano.testing.AndroidHost
import com.ixvano.testing.await
import com.ixvano.testing.clickText
import com.ixvano.testing.screenText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AndroidHost::class)
class ImagePickerTest {
    private val app = ApplicationProvider.getApplicationContext<PhotoCloudApplication>()

    /** The device's media store, as this run fills it: small PNG files made here, newest first. */
    class DeviceMediaStore : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(projection).apply { images.forEachIndexed { i, name -> addRow(arrayOf<Any>(i + 1L, name)) } }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Every open writes a new temp file with the same PNG bytes, which is deleted when the
            // JVM exits, and returns it read-only.
            val file = File.createTempFile("image", ".png").apply { writeBytes(PNG); deleteOnExit() }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Static so each test can change the listing before launching; setUp resets it to
             * three names.
             */
            var images = listOf<String>()
            val PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")
        }
    }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        DeviceMediaStore.images = listOf("sunset.png", "harbour.png", "garden.png")
        app.setLoggedIn(true)
        // Granted up front so the picker lists images at once; the permission test denies them
        // again first.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
    }

    /**
     * The picker is started as an image ACTION_PICK, the way another app would ask for one.
     */
    private fun launch() = Robolectric.buildActivity(ImagePickerActivity::class.java,
        Intent(Intent.ACTION_PICK).setType("image/*")).setup().get()

    @Test
    fun picksTheSecondOfThreeImages() {
        val activity = launch()
        // clickText fails while the label is not on screen, so runCatching turns each failure into
        // another wait until the thumbnails load.
        await("the thumbnails") { runCatching { clickText(activity.window.decorView, "harbour.png") }.isSuccess }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        // harbour.png is second in the list and so has id 2. The result is the media URI for that
        // id, with read permission granted to the caller.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), result.data)
        assertTrue(result.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backCancels() {
        val activity = launch()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusesWhenLoggedOut() {
        // Logged out before launch, the picker finishes cancelled and shows the ET0001 toast.
        app.setLoggedIn(false)
        val activity = launch()
        await("the refusal") { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(app.getString(com.ixvano.android.photocollection.R.string.ET0001_MESSAGE), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun asksForMediaAccessShowsTheImagesOnceAllowedAndALogoutClosesIt() {
        shadowOf(app).denyPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
        val activity = launch()
        await("the permission request") { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains("android.permission.READ_MEDIA_IMAGES"))

        // The user allows it: Android grants the permissions and hands the answer to the picker.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Robolectric does not deliver the answer itself, so the test calls
        // onRequestPermissionsResult with every requested permission granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        await("the images") { screenText(activity.window.decorView).contains("sunset.png") }

        // Logging out while the picker is open must close it.
        LoginManager.logout {}
        await("the picker's end") { activity.isFinishing }
    }

    @Test
    fun showsTheEmptyStateWithoutImages() {
        // An empty listing yields a cursor with no rows.
        DeviceMediaStore.images = emptyList()
        val activity = launch()
        await("the empty state") { screenText(activity.window.decorView).contains("There are no images on this device.") }
    }
}
