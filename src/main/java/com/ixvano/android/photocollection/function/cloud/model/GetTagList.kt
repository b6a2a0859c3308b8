/*
 * Deserializes a server response listing album tags and converts each entry into the app's
 * AlbumData model.
 */
package com.ixvano.android.photocollection.function.cloud.model

import com.ixvano.AlbumData
import com.ixvano.DateTime
import com.ixvano.DateUtils
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object GetTagList {

    @Serializable
    data class Response(
        @SerialName("album_tag_info_list") val albums: List<AlbumInfo>,
    ) {
        /**
         * recommendation_file_id may be null in the JSON, but since it has no default value, the
         * key must still be present.
         */
        @Serializable
        data class AlbumInfo(
            @SerialName("file_cnt") val fileCount: Int,
            @SerialName("album_tag_id") val id: Long,
            @SerialName("album_tag_name") val name: String,
            @SerialName("album_tag_mdate") private val mDateModified: String,
            @SerialName("recommendation_file_id") val recommendFileId: String?,
        ) {
            // Parsed from the raw modification date string sent by the server
            val dateModified: DateTime
                get() = DateUtils.parseDateTime(mDateModified)

            /**
             * Parses the raw modification date on every call through the dateModified getter;
             * fileCount is not carried into AlbumData.
             */
            fun toAlbumData(): AlbumData {
                return AlbumData(
                    id,
                    name,
                    dateModified,
                    recommendFileId,
                )
            }
        }
    }
}
