package com.ixvano

import android.content.Context
import android.content.SharedPreferences
import com.ixvano.android.photocollection.common.PhotoCloudApplication

/** One stored value. */
class PreferenceValue<T>(private val preferences: () -> SharedPreferences, private val key: String, private val default: T) {
    @Suppress("UNCHECKED_CAST")
    fun get(): T = (preferences().all[key] ?: default) as T

    fun save(value: T) {
        preferences().edit().apply {
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Long -> putLong(key, value)
                else -> putString(key, value as String?)
            }
        }.apply()
    }
}

/** The signed-in user: token, ids, and the app's one login state. Without a context, the Application's. */
class AppPreferences(private val context: Context? = null) {
    private val preferences = { (context ?: PhotoCloudApplication.instance).getSharedPreferences("user", Context.MODE_PRIVATE) }

    val userToken = PreferenceValue(preferences, "user_token", "")

    fun userId() = PreferenceValue(preferences, "user_id", "")
    fun accountId() = PreferenceValue(preferences, "account_id", "")
    fun loginId() = PreferenceValue(preferences, "login_id", "")
    fun loggedIn() = PreferenceValue(preferences, "logged_in", false)
}

/** What the auto upload has done: the date of its last upload, as the provider reports it. */
class UploadPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("upload", Context.MODE_PRIVATE)

    @JvmField
    val lastUploadDatePreference: Lazy<PreferenceValue<String>> = lazy { PreferenceValue({ preferences }, "last_upload_date", "") }
}
