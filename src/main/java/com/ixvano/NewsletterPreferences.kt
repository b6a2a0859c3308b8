/*
 * Wraps the newsletter shared preferences with one string key per service, each reached through an
 * Entry that is created on first use.
 */
package com.ixvano

import android.content.Context
import com.ixvano.android.photocollection.common.PhotoCloudApplication

/** Stored newsletter registrations: the dataId that the newsletter server gave each of the four services. */
class NewsletterPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("newsletter", Context.MODE_PRIVATE)

    inner class Entry(private val key: String) {
        fun get(): String? = preferences.getString(key, null)

        fun set(value: String?) {
            // apply writes in the background. A null value removes the key, so get() then returns
            // null.
            preferences.edit().putString(key, value).apply()
        }
    }

    @JvmField val firstServiceEntry: Lazy<Entry> = lazy { Entry("first_service_data_id") }
    @JvmField val secondServiceEntry: Lazy<Entry> = lazy { Entry("second_service_data_id") }
    @JvmField val thirdServiceEntry: Lazy<Entry> = lazy { Entry("third_service_data_id") }
    @JvmField val fourthServiceEntry: Lazy<Entry> = lazy { Entry("fourth_service_data_id") }

    companion object {
        @JvmStatic
        fun get() = NewsletterPreferences(PhotoCloudApplication.Companion.getInstance())
    }
}
