/*
 * Runs AutoUploadWorker through WorkManager against TestServers.cloud, with DeviceMediaStore
 * registered at MediaStore.AUTHORITY as the device's media. Each test sets DeviceMediaStore.images
 * before starting. The provider lists them for any query and serves bytes(id) when a file is
 * opened, so the test can compare uploaded bytes with what the store handed out. cloud.beforePut
 * runs before each upload the server receives, and the stop test blocks in it with latches. The
 * last two tests check OperationFlowCollector and SupervisorScopeFactory directly, without the
 * worker.
 */
package com.ixvano.android.photocollection.function.sync

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ixvano.AppPreferences
import com.ixvano.OperationItem
import com.ixvano.WebEndpoint
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.content.db.entity.OperationData
import com.ixvano.android.photocollection.function.content.db.entity.data.OperationError
import com.ixvano.android.photocollection.function.content.repository.ContentRepository
import com.ixvano.android.photocollection.function.content.repository.OperationFlowCollector
import com.ixvano.android.photocollection.function.content.repository.SupervisorScopeFactory
import com.ixvano.android.photocollection.function.setting.AutoUploadSettings
import com.ixvano.android.photocollection.function.sync.upload.AutoUploadWorker
import com.ixvano.testing.AndroidHost
import com.ixvano.testing.TestServers
import com.ixvano.testing.await
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The auto-upload worker, run by WorkManager, against the cloud stand-in and a media store that this run fills. */
@RunWith(AndroidHost::class)
class AutoUploadWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<PhotoCloudApplication>()
    private val operations get() = ContentRepository.database.getOperationDao()

    /** The device's media store: images by id, with their names, sizes and bytes. */
    class DeviceMediaStore : ContentProvider() {
        override fun onCreate() = true
        // Selection, arguments and sort are ignored, so every query returns all images. Each row
        // holds id, name, size, a fixed date and the image media type in that order.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(projection).apply {
                images.forEach { (id, image) -> addRow(arrayOf<Any>(id, image.first, image.second, 1764581400000L, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)) }
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // The id comes from the URI's last path segment, and the file holds bytes(id), which
            // the upload test compares. The temp file is deleted when the JVM exits.
            val file = File.createTempFile("image", ".jpg").apply { writeBytes(bytes(uri.lastPathSegment!!.toLong())); deleteOnExit() }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * A companion var is shared by every provider instance, and each test assigns its own
             * images.
             */
            var images = mapOf<Long, Pair<String, Long>>()
            fun bytes(id: Long) = "image $id".encodeToByteArray()
        }
    }

    @Before
    fun signInWithTheDeviceMedia() {
        WebEndpoint.CLOUD.set(app, TestServers.cloud.url)
        TestServers.cloud.signIn("token-upload")
        AppPreferences(app).userToken.save("token-upload")
        app.isLoggedIn = true
        // Registered before any worker starts, so the worker's media queries reach this provider.
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        AutoUploadSettings.setFileRange(AutoUploadSettings.FileRange.AllFileInDevice)
        // Resets the hook, so a blocking hook from one test does not carry over to the next.
        TestServers.cloud.beforePut = {}
    }

    private val work get() = WorkManager.getInstance(app)

    private fun start() = OneTimeWorkRequestBuilder<AutoUploadWorker>().build().also { work.enqueue(it) }.id

    /**
     * Finds an operation by its content name photo<id>.jpg, and single fails on no match or on
     * several.
     */
    private fun operation(mediaId: Long) = operations.getAll().single { ContentRepository.database.getViewDao().get(listOf(it.id)).single().name == "photo$mediaId.jpg" }

    @Test
    fun uploadsTheDeviceImagesAndSkipsOneTooLarge() {
        // photo2 is one byte over the image limit, so it must be recorded as SizeOver and not
        // uploaded.
        DeviceMediaStore.images = mapOf(1L to ("photo1.jpg" to 9L), 2L to ("photo2.jpg" to 31457281L))
        val id = start()

        await("the worker") { work.getWorkInfoById(id).get()!!.state == WorkInfo.State.SUCCEEDED }
        // Each server file is a pair: the first holds the name and the second the bytes received.
        val uploaded = TestServers.cloud.files.values.single { it.first.contains("photo1.jpg") }
        assertArrayEquals(DeviceMediaStore.bytes(1), uploaded.second)
        assertEquals(OperationData.State.Success, operation(1).state)
        assertEquals(OperationError(OperationError.Trigger.Upload, OperationError.Reason.SizeOver), operation(2).error)
        // Progress(2, 2) counts the skipped image as handled too.
        assertEquals(ContentRepository.Progress(2, 2), ContentRepository.progress.value.value)
        assertNotEquals("", app.uploadPreferences.lastUploadDatePreference.value.get())
    }

    @Test
    fun stoppingTheWorkerMidRunRecordsTheOperationError() {
        DeviceMediaStore.images = mapOf(11L to ("photo11.jpg" to 9L), 12L to ("photo12.jpg" to 9L))
        val putting = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The first PUT signals that it has started and then blocks until release, holding photo11
        // mid-upload.
        TestServers.cloud.beforePut = { putting.countDown(); release.await() }
        val id = start()
        await("the first upload") { putting.count == 0L }

        // Cancelling while photo11 is blocked must mark the waiting photo12 Cancelled with
        // CancelByStateChanged. After release, photo11's running upload still ends in Success.
        work.cancelWorkById(id)
        await("the stop") { operation(12).state == OperationData.State.Cancelled }
        release.countDown()
        assertEquals(OperationError(OperationError.Trigger.Upload, OperationError.Reason.CancelByStateChanged), operation(12).error)
        await("the running upload's end") { operation(11).state == OperationData.State.Success }
    }

    @Test
    fun aFinishedTypeQueuesItsNextUploadOnceNotOnEveryEmission() {
        // Waits until the repository's operation state exists, since the collector works from it.
        await("the operation channel") { ContentRepository.operationState.value != null }
        val scope = CoroutineScope(Job())
        val collector = OperationFlowCollector(ContentRepository, scope)
        // The same finished Upload is emitted three times, and only one child coroutine may be
        // launched for it.
        val done = listOf(OperationItem(OperationData(900, OperationData.Type.Upload, OperationData.State.Success)))
        runBlocking { repeat(3) { collector.emit(done) } }
        assertEquals(1, scope.coroutineContext.job.children.count())
        scope.cancel()
    }

    @Test
    fun aFailingTaskLeavesTheSupervisorScopeRunning() = runBlocking {
        val scope = SupervisorScopeFactory()
        // The handler takes the exception and join waits for the failed child. A supervisor scope
        // stays active after it.
        scope.launch(CoroutineExceptionHandler { _, _ -> }) { throw IllegalStateException("upload failed") }.join()
        assertTrue(scope.isActive)
        scope.cancel()
    }
}
