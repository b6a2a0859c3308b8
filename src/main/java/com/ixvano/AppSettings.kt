package com.ixvano

import android.content.Context
import android.content.SharedPreferences
import com.ixvano.android.photocollection.function.migration.DataMigration
import com.ixvano.android.photocollection.function.setting.AutoUploadSettings

/** The app's stored settings. */
class AppSettings(context: Context) {
    @JvmField
    val preferences: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** The version of the stored data, which start-up migrates from. */
    @JvmField
    val dataVersion: Lazy<ValueProvider> = lazy { ValueProvider(preferences, "data_version") }

    /** One stored setting. */
    inner class Setting<T>(private val key: String, private val read: (String) -> T, private val write: (String, T) -> Unit) {
        fun get(): T = read(key)
        fun update(value: T) = write(key, value)
    }

    private fun int(key: String) = Setting(key, { preferences.getInt(it, 0) }, { k, v -> preferences.edit().putInt(k, v).apply() })
    private fun flag(key: String, default: Boolean = false) =
        Setting(key, { preferences.getBoolean(it, default) }, { k, v -> preferences.edit().putBoolean(k, v).apply() })

    /** Versions of the service introduction, the app policy and the version-up guide that the user has seen. */
    fun promotionVersion() = int("promotion_version")
    fun policyVersion() = int("policy_version")
    val guideVersion get() = int("guide_version")
    fun mailMagazine() = flag("mail_magazine")
    fun useRoaming() = flag("use_roaming")

    /** The settings are locked: a restore must not overwrite them. */
    fun isSettingsLocked(): Boolean = preferences.getBoolean("settings_locked", false)

    /** The settings changed since the last backup; a backup clears it. */
    fun backupNeeded() = flag("backup_needed")

    /** A restore was made, so it is not made again. */
    fun restoreDone() = flag("restore_done")

    fun autoUpload() = Setting("auto_upload", { AutoUploadSettings.isEnabled() }, { _, v -> AutoUploadSettings.setEnabled(v) })
    fun autoUploadNetworkType() = Setting("", { AutoUploadSettings.getNetworkType() }, { _, v -> AutoUploadSettings.setNetworkType(v) })
    fun autoUploadFileRange() = Setting("", { AutoUploadSettings.getFileRange() }, { _, v -> AutoUploadSettings.setFileRange(v) })
    fun autoUploadFileCategory() = Setting("", { AutoUploadSettings.getFileCategory() }, { _, v -> AutoUploadSettings.setFileCategory(v) })
    fun autoUploadTiming() = Setting("", { AutoUploadSettings.getTiming() }, { _, v -> AutoUploadSettings.setTiming(v) })

    /** The stored data comes from a newer version of the app, which this one cannot read. */
    fun hasError(): Boolean = dataVersion.value.get() > DataMigration.CURRENT_VERSION
}

/** One stored int setting. */
class ValueProvider(private val preferences: SharedPreferences, private val key: String) {
    fun get(): Int = preferences.getInt(key, 0)

    fun set(value: Int) {
        preferences.edit().putInt(key, value).apply()
    }
}
