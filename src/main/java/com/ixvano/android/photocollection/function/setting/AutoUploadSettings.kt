package com.ixvano.android.photocollection.function.setting

import com.ixvano.UploadManager
import com.ixvano.android.photocollection.common.PhotoCloudApplication

/** The auto-upload settings: whether it runs, and on which network, files, kinds of file and timing. */
object AutoUploadSettings {
    enum class NetworkType { All, WiFi }
    enum class FileRange { AllFileInDevice, SinceNow }
    enum class FileCategory { PhotoAndMovie, OnlyPhoto }
    enum class Timing { OnlyCharging, Anytime }

    private val preferences get() = PhotoCloudApplication.instance.settings.preferences

    private inline fun <reified E : Enum<E>> read(key: String, default: E): E =
        preferences.getString(key, null)?.let { enumValueOf<E>(it) } ?: default

    /** A change is stored, the settings then need a backup, and the auto upload is scheduled anew. */
    private fun write(key: String, value: Enum<*>) {
        preferences.edit().putString(key, value.name).putBoolean("backup_needed", true).apply()
        UploadManager.schedule(PhotoCloudApplication.instance)
    }

    @JvmStatic fun isEnabled(): Boolean = preferences.getBoolean("auto_upload", false)

    /** Turning it on also marks "now" for [FileRange.SinceNow]. */
    @JvmStatic fun setEnabled(enabled: Boolean) {
        preferences.edit().putBoolean("auto_upload", enabled).putBoolean("backup_needed", true)
            .apply { if (enabled) putLong("auto_upload_since", System.currentTimeMillis()) }.apply()
        UploadManager.schedule(PhotoCloudApplication.instance)
    }

    /** When auto upload was last turned on, in epoch milliseconds. */
    @JvmStatic fun getSince(): Long = preferences.getLong("auto_upload_since", 0)

    /** Whether the user has set auto upload on or off at least once. */
    @JvmStatic fun isAutoBackupSet(): Boolean = preferences.contains("auto_upload")
    @JvmStatic fun getNetworkType(): NetworkType = read("auto_upload_network", NetworkType.WiFi)
    @JvmStatic fun setNetworkType(value: NetworkType) = write("auto_upload_network", value)
    @JvmStatic fun getFileRange(): FileRange = read("auto_upload_range", FileRange.SinceNow)
    @JvmStatic fun setFileRange(value: FileRange) = write("auto_upload_range", value)
    @JvmStatic fun getFileCategory(): FileCategory = read("auto_upload_category", FileCategory.PhotoAndMovie)
    @JvmStatic fun setFileCategory(value: FileCategory) = write("auto_upload_category", value)
    @JvmStatic fun getTiming(): Timing = read("auto_upload_timing", Timing.Anytime)
    @JvmStatic fun setTiming(value: Timing) = write("auto_upload_timing", value)
}
