package com.ixvano.android.photocollection.function.setting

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

    /** A change is stored, and the settings then need a backup. */
    private fun write(key: String, value: Enum<*>) = preferences.edit().putString(key, value.name).putBoolean("backup_needed", true).apply()

    @JvmStatic fun isEnabled(): Boolean = preferences.getBoolean("auto_upload", false)
    @JvmStatic fun setEnabled(enabled: Boolean) = preferences.edit().putBoolean("auto_upload", enabled).putBoolean("backup_needed", true).apply()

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
