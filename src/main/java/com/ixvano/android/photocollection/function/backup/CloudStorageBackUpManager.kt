/*
 * Starts cloud storage backup and restore requests through the CloudStorageBackup SDK and reports
 * each outcome to a caller-supplied callback. Before a request it clears the host's upload queue
 * and auth data for a backup, or only the auth data for a restore. A backup also sends a JSON
 * payload built from the app settings. Results come back through the handlers of two threads that
 * start with this object, and each callback is handed to its thread before the SDK call. An SDK
 * return of -1 calls the callback with false at once; any other value is kept as the current
 * request id.
 */
package com.ixvano.android.photocollection.function.backup

import android.content.Context
import android.text.TextUtils
import com.ixvano.AppLogger
import com.ixvano.AppSettings
import com.ixvano.AuthData
import com.ixvano.CloudStorageBackup
import com.ixvano.UploadQueue
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.setting.AutoUploadSettings
import com.ixvano.android.sdk.cloudstoragebackup.internal.sequence.SequenceState
import kotlinx.serialization.json.Json
import org.json.JSONObject

object CloudStorageBackUpManager {
    private const val SERVICE_KEY = "C1M02"
    private const val OWNER_AP_CODE = "88031001"
    const val DATA_KEY_REQUEST_ID = "id"

    /**
     * Inside this object an unqualified Exception means this nested class, which is why
     * requestRestore writes kotlin.Exception.
     */
    class Exception : RuntimeException()

    /**
     * Stays -1 until the SDK accepts a backup request, and is left unchanged when the SDK returns
     * -1.
     */
    var currentBackUpRequestId: Int = -1
        private set
    var currentRestoreRequestId: Int = -1
        private set
    var isRestoreSucceeded: Boolean = false

    /**
     * Each thread is started once, when the object is first used, and is reused by every later
     * request.
     */
    private var mBackUpThread = BackUpHandlerThread().apply { start() }
    private var mRestoreThread = RestoreHandlerThread().apply { start() }

    /**
     * A null here makes clearAuthData and clearUploadQueue skip their work and log a result of -1.
     */
    private val context : Context?
        get() = try { PhotoCloudApplication.instance.applicationContext } catch (e : Exception) { null }

    private val prefs: AppSettings
        get() = PhotoCloudApplication.instance.settings

    private fun clearAuthData() {
        var result: Int = -1
        context?.let { context ->
            if (CloudStorageBackup.isHostInstalled(context)) {
                // Result codes are only logged. -1 means no context or no host app, -42 means a
                // sequence was running, and -2 means AuthData.clear returned -1.
                if (!SequenceState().isRunning()) {
                    // The sequence state is reset before AuthData.clear runs.
                    SequenceState().apply {
                        reset()
                        result = if (AuthData.clear(context) == -1) -2 else 0
                    }
                } else {
                    result = -42
                }
            }
        }
        if (result != 0) {
            AppLogger.instance.warn("clear auth data error. result = $result")
        }
    }

    /**
     * A non-zero result is only logged, so the backup still goes ahead after a failed clear.
     */
    private fun clearUploadQueue() {
        var result: Int = -1
        context?.let { context ->
            if (CloudStorageBackup.isHostInstalled(context)) {
                result = UploadQueue.clear(context)
            }
        }
        if (result != 0) {
            AppLogger.instance.warn("clear upload queue error result = $result")
        }
    }

    /**
     * The third field is always 0. Enum settings become booleans, so a network type of All gives
     * true and any other type gives false.
     */
    private fun createBackUpJsonObject(): JSONObject {
        val data = PhotoCloudApplication.instance.settings.let { pref ->
            AutoUploadSettings.run {
                BackUpData(
                    pref.promotionVersion().get(),
                    pref.policyVersion().get(),
                    0,
                    isAutoBackupSet(),
                    pref.mailMagazine().get(),
                    isEnabled(),
                    getNetworkType() == AutoUploadSettings.NetworkType.All,
                    getFileRange() == AutoUploadSettings.FileRange.AllFileInDevice,
                    getFileCategory() == AutoUploadSettings.FileCategory.PhotoAndMovie,
                    getTiming() == AutoUploadSettings.Timing.OnlyCharging,
                    pref.useRoaming().get()
                )
            }
        }
        // Serialize the backup settings with a customized JSON format
        val format = Json { encodeDefaults = true }
        // The string is parsed into an org.json JSONObject because the SDK's backup call takes
        // that type.
        return JSONObject(
            format.encodeToString(BackUpData.serializer(), data)
        )
    }

    /**
     * Only the nested Exception class is caught here.
     */
    fun outputBackupParameter() {
        try {
            AppLogger.instance.info(createBackUpJsonObject().toString())
        } catch (e : Exception) {
        }
    }

    /**
     * isForce skips the login and backupNeeded checks. The order is: clear the queue, clear the
     * auth data, build the payload, register the callback, then call the SDK.
     */
    fun requestBackup(isForce: Boolean = false, callback: (Boolean) -> Unit = {}) {
        if (!isForce) {
            if (!PhotoCloudApplication.instance.isLoggedIn) {
                callback(false)
                return
            }

            if (!prefs.backupNeeded().get()) {
                AppLogger.instance.debug("backup is not need.")
                callback(false)
                return
            }
        }
        clearUploadQueue()
        clearAuthData()
        val backUpJsonObject = createBackUpJsonObject()
        mBackUpThread.setCallback(callback)
        val result = CloudStorageBackup.backup(
            context,
            OWNER_AP_CODE,
            SERVICE_KEY,
            1,
            true,
            backUpJsonObject,
            mBackUpThread.getThreadHandler()
        )
        // -1 means the SDK rejected the parameters, so the callback gets false right away and the
        // stored id is kept.
        if (result == -1) {
            AppLogger.instance.warn("backup parameter error.")
            callback(false)
        } else {
            currentBackUpRequestId = result
            AppLogger.instance.debug("backup requested id is ${currentBackUpRequestId}.")
        }
    }

    /**
     * If a restore is already marked done, the callback gets true. If the user is logged in and
     * isRestartOs is false, the restore is marked done and the SDK is never called.
     */
    fun requestRestore(isRestartOs: Boolean = false, callback: (Boolean) -> Unit = {}) {
        try {
            if (prefs.restoreDone().get()) {
                callback(true)
                return
            }

            val isBioAuthenticate = PhotoCloudApplication.instance.isLoggedIn
            val isAuthenticated = isBioAuthenticate
            if (!isRestartOs && isAuthenticated) {
                prefs.restoreDone().update(true)
                callback(true)
                return
            }
            clearAuthData()

            mRestoreThread.setCallback(callback)
            val result = CloudStorageBackup.restore(
                context,
                OWNER_AP_CODE,
                SERVICE_KEY,
                1,
                mRestoreThread.getThreadHandler()
            )
            // This is set even when the SDK returns -1, so every later call returns true at once.
            prefs.restoreDone().update(true)
            if (result == -1) {
                AppLogger.instance.warn("restore parameter error.")
                callback(false)
            } else {
                currentRestoreRequestId = result
                AppLogger.instance.debug("restore requested id is ${currentRestoreRequestId}.")
            }
        } catch (e : kotlin.Exception) {
            callback(false)
        }
    }
}
