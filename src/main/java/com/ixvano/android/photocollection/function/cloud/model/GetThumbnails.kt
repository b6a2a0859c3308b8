/*
 * Describes the JSON shapes, via kotlinx.serialization, for a thumbnail exchange: a request
 * listing file ids, and a response that may carry per-file thumbnail data and per-file failure
 * codes, each keyed by file_id. Failure codes are turned into ImageCreationStatus only when read.
 * The nested RuntimeException subclasses carry no message or fields of their own.
 */
package com.ixvano.android.photocollection.function.cloud.model

import com.ixvano.android.photocollection.function.content.db.entity.ImageCreationStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object GetThumbnails {
    @Serializable
    data class Request(
        @SerialName("file_id_list") val fileIdList: List<FileIds>
    ) {
        @Serializable
        data class FileIds(
            @SerialName("file_id") val fileId: String
        ) {
            class SerializerNullPointerException : RuntimeException()
            class IOException : RuntimeException()
        }

        class SerializerParseException : RuntimeException()
        class NullPointerException : RuntimeException()
    }

    @Serializable
    data class Response(
        @SerialName("content_info_list") val contents: List<ContentInfo>? = null,
        @SerialName("failure_list") val fails: List<FailureInfo>? = null
    ) {
        @Serializable
        data class ContentInfo(
            @SerialName("file_id") val fileId: String,
            @SerialName("thumbnail_binary") val thumbnail: String,
        ) {
            class SerializerNullPointerException : RuntimeException()
            class IOException : RuntimeException()
        }

        @Serializable
        data class FailureInfo(
            @SerialName("file_id") val fileId: String,
            @SerialName("thumbnail_cd") private val mThumbnailStatus: Int,
        ) {
            val thumbnailStatus: ImageCreationStatus
                get() {
                    // Mapped again on every access; what an unknown code yields depends on
                    // ImageCreationStatus.fromValue.
                    return ImageCreationStatus.fromValue(mThumbnailStatus)
                }

            class SerializerNullPointerException : RuntimeException()
            class IOException : RuntimeException()
        }

        class SerializerIOException : RuntimeException()
        class ArrayOutOfBoundsException : RuntimeException()
    }

    class ParseException : RuntimeException()
}
