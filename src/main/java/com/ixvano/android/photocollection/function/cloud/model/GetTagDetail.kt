/*
 * Holds the serialized request and response for one page of an album tag's file ids, and turns a
 * response into Relation values linking the tag id to each file id.
 */
package com.ixvano.android.photocollection.function.cloud.model

import com.ixvano.Relation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("PropertyName")
object GetTagDetail {
    /**
     * When not given, paging starts at 1 with up to 1000 results.
     */
    @Serializable
    data class Request(
        @SerialName("album_tag_id")
        val id: Long,
        @SerialName("start")
        val index: Int = 1,
        @SerialName("max_results")
        val pagingSize: Int = 1000
    )

    @Serializable
    data class Response(
        @SerialName("album_tag_id")
        val id: Long,
        @SerialName("next_page")
        val nextIndex: Int,
        @SerialName("file_id_list")
        val ids: List<String>
    ) {
        /**
         * Gives one Relation per entry in ids, in list order, each with this response's id; an
         * empty ids list gives an empty result.
         */
        fun toRelations(): List<Relation> {
            return ids.map { Relation(id, it) }
        }
    }
}
