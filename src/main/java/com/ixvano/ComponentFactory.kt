/*
 * Maps a component number to a newly built object: the Room newsletter database on the application
 * context, or a Retrofit proxy for the newsletter server's API. Each call builds a new instance,
 * so two calls give two databases or two clients.
 */
package com.ixvano

import androidx.room.Room
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.newsletter.db.NewsletterDatabase
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** Builds the app's long-lived components: 27 the newsletter database, 28 the newsletter server's API. */
class ComponentFactory(private val id: Int) : () -> Any {
    override fun invoke(): Any = when (id) {
        27 -> Room.databaseBuilder(PhotoCloudApplication.Companion.getInstance(), NewsletterDatabase::class.java, "newsletter.db").build()
        28 -> retrofit(WebEndpoint.APL).create(AuthSession::class.java)
        else -> throw IllegalArgumentException("Unknown component $id")
    }

    companion object {
        @JvmField
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /**
         * A new Retrofit on each call; Retrofit rejects a base URL that does not end in a slash.
         */
        fun retrofit(endpoint: WebEndpoint): Retrofit = Retrofit.Builder()
            .baseUrl(endpoint.url())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }
}
