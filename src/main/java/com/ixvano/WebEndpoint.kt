package com.ixvano

import android.content.Context
import com.ixvano.android.photocollection.R
import com.ixvano.android.photocollection.common.PhotoCloudApplication

/**
 * The servers the app talks to. Each base URL is a setting: the stored value in the "endpoints" preferences,
 * else the default from the resources.
 */
enum class WebEndpoint(private val key: String, private val defaultRes: Int) {
    DEFAULT("web", R.string.endpoint_web),
    APL("apl", R.string.endpoint_apl),
    CLOUD("cloud", R.string.endpoint_cloud),
    FILE("file", R.string.endpoint_file),
    OIDC("oidc", R.string.endpoint_oidc);

    fun url(): String {
        val context = PhotoCloudApplication.Companion.getInstance()
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(key, null) ?: context.getString(defaultRes)
    }

    /** Points this endpoint at another base URL. */
    fun set(context: Context, url: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, url).apply()
    }

    companion object {
        const val PREFERENCES = "endpoints"
    }
}
