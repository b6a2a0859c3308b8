/*
 * Serializable request and response bodies for listing deleted cloud contents: the request sends a
 * minimum deletion date string, and the response returns file ids plus a raw server date.
 */
package com.ixvano.android.photocollection.function.cloud.model

import com.ixvano.DateTimeParser
import com.ixvano.ZonedClock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object GetDeleteHistoryContentList {
    @Serializable
    data class Response(
        @SerialName("content_info_list")
        val contents: List<ContentInfo>,
        @SerialName("server_date")
        private val mServerDate: String
    ){
        /**
         * Parsed from the raw string on each access and not cached.
         */
        val serverDate: ZonedClock
            get() = DateTimeParser.parse(mServerDate)

        @Serializable
        data class ContentInfo(
            @SerialName("file_id")
            val fileId: String
        )
    }

    @Serializable
    data class Request(
        @SerialName("min_date_deleted")
        val minDateDeleted: String
    )
}
