/*
 * Builds a serializable request body that sends album ids as a list of single-field objects.
 */
package com.ixvano.android.photocollection.function.cloud.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

object DeleteTag {

    @Serializable
    data class Request(
        @Transient
        val albumIds: List<Long> = listOf()
    ) {
        @Serializable
        data class AlbumInfo(
            @SerialName("album_tag_id") val albumId: Long
        )

        /**
         * albumIds is transient, so only this list is serialized; ids [5, 7] become
         * {"album_tag_id_list":[{"album_tag_id":5},{"album_tag_id":7}]}.
         */
        @SerialName("album_tag_id_list") val albums = albumIds.map { AlbumInfo(it) }
    }
}
