/*
 * Exercises the settings backup and restore through BackupHostProvider, which is registered at
 * CloudStorageBackup.HOST and keeps backed-up JSON under key in its stored map. A CloudSet request
 * goes as a broadcast to CloudSetRequestReceiver. An accepted request ends with a
 * BulkRequestWorker.ACTION_RESULT broadcast carrying request_id and result, which outcome() reads
 * back. The refusal test expects a request to be turned down when the application name is not
 * "PHOTOCOLLECTION", when the permission comes from another package, or when the permission is not
 * at signature level. setUp runs before each test.
 */
package com.ixvano.android.photocollection.function.backup

import android.content.Intent
import android.content.pm.PermissionInfo
import androidx.test.core.app.ApplicationProvider
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.cloudset.CloudSetRequestReceiver
import com.ixvano.android.photocollection.function.setting.AutoUploadSettings
import com.ixvano.CloudStorageBackup
import com.ixvano.stubs.BackupHostProvider
import com.ixvano.testing.AndroidHost
import com.ixvano.testing.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidHost::class)
class BackupRestoreTest {
    private val app = ApplicationProvider.getApplicationContext<PhotoCloudApplication>()
    private val key = "88031001/C1M02"

    companion object {
        const val PERMISSION = "com.ixvano.android.permission.cloudset.SCLOUDSETTING"
    }

    @Before
    fun setUp() {
        // stored is reached through the class name and so outlives each test, hence the clear
        // after registering.
        Robolectric.setupContentProvider(BackupHostProvider::class.java, CloudStorageBackup.HOST)
        BackupHostProvider.stored.clear()
        app.isLoggedIn = true
    }

    /** The CloudSet app declares its permission, as installing it would. */
    private fun declarePermission(packageName: String = "com.ixvano.android.cloudset", protection: Int = PermissionInfo.PROTECTION_SIGNATURE) {
        // Each call adds a PermissionInfo to the package manager shadow, and the refusal test
        // redeclares the permission with another package or protection level.
        shadowOf(app.packageManager).addPermissionInfo(PermissionInfo().also {
            it.name = PERMISSION
            it.packageName = packageName
            it.protectionLevel = protection
        })
    }

    /** The request as the CloudSet app sends it: it holds the permission that the receiver requires. */
    private fun cloudSetRequest(id: Long, application: String = "PHOTOCOLLECTION", process: String? = null) =
        shadowOf(app).grantPermissions(PERMISSION).also { sendRequest(id, application, process) }

    /**
     * A null process is put as a null extra. With it the first test restores, and with "Backup"
     * the second test backs up.
     */
    private fun sendRequest(id: Long, application: String, process: String?) = app.sendBroadcast(
        Intent("com.ixvano.android.cloudset.action.REQUEST").setClass(app, CloudSetRequestReceiver::class.java)
            .putExtra("application", application).putExtra(CloudStorageBackUpManager.DATA_KEY_REQUEST_ID, id).putExtra("process", process)
    )

    /**
     * lastOrNull takes the latest result for the id, and null means no result has been broadcast
     * yet. A missing result extra reads as false.
     */
    private fun outcome(id: Long): Boolean? = shadowOf(app).broadcastIntents
        .lastOrNull { it.action == BulkRequestWorker.ACTION_RESULT && it.getLongExtra("request_id", -1) == id }
        ?.getBooleanExtra("result", false)

    @Test
    fun cloudSetRequestRestoresTheSettingsAndReportsTheOutcome() {
        declarePermission()
        // The assertions below trace the mapping: auto_upload_network false gives WiFi,
        // auto_upload_range true gives AllFileInDevice, auto_upload_with_movie false gives
        // OnlyPhoto and auto_upload_only_charging true gives OnlyCharging.
        BackupHostProvider.stored[key] = """{"auto_backup_set":true,"mail_magazine_set":true,"auto_upload_enabled":true,
            "auto_upload_network":false,"auto_upload_range":true,"auto_upload_with_movie":false,"auto_upload_only_charging":true,"use_roaming":true}"""
        cloudSetRequest(7)
        // The outcome arrives asynchronously, so the test waits for any value before checking that
        // it is true.
        await("the outcome") { outcome(7) != null }
        assertEquals(true, outcome(7))
        assertTrue(AutoUploadSettings.isEnabled())
        assertEquals(AutoUploadSettings.NetworkType.WiFi, AutoUploadSettings.getNetworkType())
        assertEquals(AutoUploadSettings.FileRange.AllFileInDevice, AutoUploadSettings.getFileRange())
        assertEquals(AutoUploadSettings.FileCategory.OnlyPhoto, AutoUploadSettings.getFileCategory())
        assertEquals(AutoUploadSettings.Timing.OnlyCharging, AutoUploadSettings.getTiming())
        assertTrue(app.settings.mailMagazine().get())
        assertTrue(app.settings.useRoaming().get())
    }

    @Test
    fun cloudSetBackupRequestBacksTheChangedSettingsUpAndTheyComeBack() {
        declarePermission()
        AutoUploadSettings.setEnabled(true)
        AutoUploadSettings.setNetworkType(AutoUploadSettings.NetworkType.All)
        AutoUploadSettings.setFileCategory(AutoUploadSettings.FileCategory.OnlyPhoto)
        // NetworkType.All is expected to back up as "auto_upload_network":true, which the check
        // below reads from the stored JSON.
        cloudSetRequest(8, process = "Backup")
        await("the outcome") { outcome(8) != null }
        assertEquals(true, outcome(8))
        assertEquals("Backup", shadowOf(app).broadcastIntents.last { it.action == BulkRequestWorker.ACTION_RESULT }.getStringExtra("process"))
        assertTrue(BackupHostProvider.stored[key]!!.contains("\"auto_upload_network\":true"))
        assertFalse("a backup clears the flag", app.settings.backupNeeded().get())

        // Changing both settings after the backup means the restore must bring back All and
        // OnlyPhoto.
        AutoUploadSettings.setNetworkType(AutoUploadSettings.NetworkType.WiFi)
        AutoUploadSettings.setFileCategory(AutoUploadSettings.FileCategory.PhotoAndMovie)
        var restored: Boolean? = null
        CloudStorageBackUpManager.requestRestore(true) { restored = it }
        await("the restore") { restored != null }
        assertEquals(true, restored)
        assertEquals(AutoUploadSettings.NetworkType.All, AutoUploadSettings.getNetworkType())
        assertEquals(AutoUploadSettings.FileCategory.OnlyPhoto, AutoUploadSettings.getFileCategory())
    }

    @Test
    fun receiverRefusesRequestsThatAreNotFromCloudSet() {
        declarePermission()
        // Three requests are each wrong in one way: the application name, the package that
        // declares the permission, and a normal protection level.
        cloudSetRequest(1, application = "OTHER")
        declarePermission(packageName = "com.example.other")
        cloudSetRequest(2)
        declarePermission(protection = PermissionInfo.PROTECTION_NORMAL)
        cloudSetRequest(3)
        // A refusal sends nothing to wait for, so the test sleeps and then drains the main looper
        // before checking that no result appeared.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(listOf(1L, 2L, 3L).all { outcome(it) == null })
        // No RestoreRequestWorker unique work may be queued either.
        assertTrue(BulkRequestWorker.getManager()
            .getWorkInfosForUniqueWork("RestoreRequestWorker").get().isEmpty())
    }

    @Test
    fun restoreRunsAtMostOnceAndNoDataCountsAsSuccess() {
        // stored is empty, so this restore finds no data, and the assertion message counts that as
        // success.
        var first: Boolean? = null
        CloudStorageBackUpManager.requestRestore(true) { first = it }
        await("the restore") { first != null }
        assertEquals("nothing backed up (-404) is success", true, first)

        // Data now exists, but the second request must not fetch it. Its callback answers true at
        // once, with no await, and the settings stay unchanged.
        BackupHostProvider.stored[key] = """{"auto_backup_set":true,"auto_upload_enabled":true}"""
        var second: Boolean? = null
        CloudStorageBackUpManager.requestRestore(true) { second = it }
        assertEquals(true, second)
        assertFalse("the second request asked nothing", AutoUploadSettings.isEnabled())
    }

    @Test
    fun requestRefusedWhileAnotherRunsFails() {
        // Setting the SDK's shared checker to RUNNING makes requestBackup see another sequence in
        // progress.
        com.ixvano.android.sdk.cloudstoragebackup.internal.sequence.SequenceState.checker.state =
            com.ixvano.android.sdk.cloudstoragebackup.internal.sequence.CompleteChecker.State.RUNNING
        var result: Boolean? = null
        try {
            CloudStorageBackUpManager.requestBackup(isForce = true) { result = it }
        } finally {
            // The reset in finally keeps the RUNNING state from leaking into other tests, even
            // when the call throws.
            com.ixvano.android.sdk.cloudstoragebackup.internal.sequence.SequenceState().reset()
        }
        // This is checked without waiting, so the refusal must reach the callback synchronously.
        assertEquals(false, result)
    }
}
