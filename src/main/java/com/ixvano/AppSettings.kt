package com.ixvano

import android.content.Context
import android.content.SharedPreferences
import com.ixvano.android.photocollection.function.migration.AuthSession

/** The app's stored settings. */
class AppSettings(context: Context) {
    @JvmField
    val preferences: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** The version of the stored data, which start-up migrates from. */
    @JvmField
    val valueLazy: Lazy<ValueProvider> = lazy { ValueProvider(preferences, "data_version") }

    /** The stored data comes from a newer version of the app, which this one cannot read. */
    fun hasError(): Boolean = valueLazy.value.get() > AuthSession.CURRENT_VERSION
}

/** One stored int setting. */
class ValueProvider(private val preferences: SharedPreferences, private val key: String) {
    fun get(): Int = preferences.getInt(key, 0)

    fun set(value: Int) {
        preferences.edit().putInt(key, value).apply()
    }
}
