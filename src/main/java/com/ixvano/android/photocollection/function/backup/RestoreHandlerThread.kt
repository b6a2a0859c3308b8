/*
 * Handles the result message of a cloud restore on a background handler thread, applies the
 * restored app settings, and reports success or failure to a callback on the main thread.
 * receiveMessage checks the message's request id, its what code and its arg1 result in that order.
 * It then decodes a JSONObject payload into BackUpData and passes it to restoreSettings.
 * setCallback must be called before any message arrives, because the lateinit callback is invoked
 * on every path.
 */
package com.ixvano.android.photocollection.function.backup

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.ixvano.AppLogger
import com.ixvano.EventReporter
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.setting.AutoUploadSettings
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONObject

class RestoreHandlerThread : MessageHandlerThread("RestoreThread") {

    private lateinit var mResultCallback : (Boolean) -> Unit

    fun setCallback(callback: (Boolean) -> Unit) : Unit {
        this.mResultCallback = callback
    }

    override fun receiveMessage(msg: Message) {
        val result = msg.arg1
        val id = msg.arg2
        val what = msg.what
        // Every outcome is posted to the main looper, so the callback runs on the UI thread and
        // not on this handler thread.
        val mainHandler = Handler(Looper.getMainLooper())
        // A message whose arg2 does not match the manager's current restore request id gets false,
        // and its payload is not applied.
        if (id != CloudStorageBackUpManager.currentRestoreRequestId) {
            mainHandler.post { mResultCallback(false) }
            return
        }
        // 263: restore finished message
        if (what != 263) {
            mainHandler.post { mResultCallback(false) }
            return
        }
        if (result != -404) {
            if (result != 0) {
                mainHandler.post { mResultCallback(false) }
                return
            }
            var backUpData : BackUpData
            if (msg.obj is JSONObject) {
                // Keys in the payload that BackUpData lacks are ignored, and invalid values such
                // as null for a non-null field with a default fall back to that default.
                val format = Json {
                    coerceInputValues = true
                    ignoreUnknownKeys = true
                }
                val data = msg.obj as JSONObject
                // If decoding throws, the exception leaves receiveMessage and no callback is
                // posted.
                backUpData = format.decodeFromString<BackUpData>(data.toString())
                restoreSettings(backUpData)
                AppLogger.instance.debug("restore complete.")
                // The flag is set before the success callback is queued, so the callback already
                // sees it as true.
                CloudStorageBackUpManager.isRestoreSucceeded = true
                mainHandler.post { mResultCallback(true) }
                return
            }
            mainHandler.post { mResultCallback(false) }
            return
        }
        // Result -404 is reported to the callback as success
        mainHandler.post { mResultCallback(true) }
    }

    private fun restoreSettings(backUpData: BackUpData) {
        val settings = PhotoCloudApplication.instance.settings
        var restoreAutoUpload: Boolean = true
        // Each version only moves forward. For example, with a local policyVersion of 3 and a
        // backup value of 2, the setting stays 3 and auto upload is not restored.
        if (settings.promotionVersion().get() <= backUpData.promotionVersion) {
            settings.promotionVersion().update(backUpData.promotionVersion)
        } else {
            restoreAutoUpload = false
        }
        if (settings.policyVersion().get() <= backUpData.policyVersion) {
            settings.policyVersion().update(backUpData.policyVersion)
        } else {
            restoreAutoUpload = false
        }
        if (settings.guideVersion.get() <= backUpData.guideVersion) {
            settings.guideVersion.update(backUpData.guideVersion)
        } else {
            restoreAutoUpload = false
        }
        if (!backUpData.isAutoBackupSet) {
            restoreAutoUpload = false
        }
        // Auto upload settings are only restored together with the mail magazine setting
        if (!settings.isSettingsLocked()) {
            settings.mailMagazine().update(backUpData.isMailMagazineSet)
        } else {
            restoreAutoUpload = false
        }
        // Auto upload is restored only if all three backup versions are at least the local ones,
        // the backup had auto backup set, and settings are not locked.
        if (restoreAutoUpload) {
            val autoUpload = settings.autoUpload()
            autoUpload.update(backUpData.isAutoUploadEnabled)
            val networkType: AutoUploadSettings.NetworkType =
                if (backUpData.isMobileAndWifiNetwork) AutoUploadSettings.NetworkType.All else AutoUploadSettings.NetworkType.WiFi
            settings.autoUploadNetworkType().update(networkType)
            val fileRange: AutoUploadSettings.FileRange =
                if (backUpData.isTargetFileAll) AutoUploadSettings.FileRange.AllFileInDevice else AutoUploadSettings.FileRange.SinceNow
            settings.autoUploadFileRange().update(fileRange)
            val fileCategory: AutoUploadSettings.FileCategory =
                if (backUpData.isPhotoAndMovie) AutoUploadSettings.FileCategory.PhotoAndMovie else AutoUploadSettings.FileCategory.OnlyPhoto
            settings.autoUploadFileCategory().update(fileCategory)
            val timing: AutoUploadSettings.Timing =
                if (backUpData.isOnlyCharging) AutoUploadSettings.Timing.OnlyCharging else AutoUploadSettings.Timing.Anytime
            settings.autoUploadTiming().update(timing)
            // A null value leaves the current roaming setting unchanged.
            backUpData.isUseRoaming?.let {
                settings.useRoaming().update(it)
            }
            // The event carries the same four choices that were just written to settings.
            EventReporter.send(if (backUpData.isAutoUploadEnabled) EventReporter.Event.AutoUploadEnabled(networkType, fileRange, fileCategory, timing) else EventReporter.Event.AutoUploadDisabled)
        }
    }
}
