/*
 * Defines the JSON request and response bodies for a paged listing of cloud content, mapping
 * snake_case keys to Kotlin properties. Response falls back to a zero count and empty list when
 * keys are missing. Each ContentInfo keeps raw wire values private and exposes them through
 * CloudContent, converting type codes, date strings and status codes on every read.
 */
package com.ixvano.android.photocollection.function.cloud.model

import com.ixvano.CloudContent
import com.ixvano.DateParser
import com.ixvano.ParsedDate
import com.ixvano.android.photocollection.function.cloud.model.params.FileTypes
import com.ixvano.android.photocollection.function.content.constants.MediaType
import com.ixvano.android.photocollection.function.content.db.entity.ImageCreationStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("PropertyName")
object BrowsingContents {
    /**
     * Values are serialized exactly as given; no date formatting or range check on the count
     * happens here.
     */
    @Serializable
    data class Request(
        @SerialName("min_date_modified") val minDateModified: String,
        @SerialName("file_id") val fileId: String,
        @SerialName("get_cnt") val count: Int
    )

    @Serializable
    data class Response(
        @SerialName("content_cnt") val count: Long = 0L,
        @SerialName("content_info_list") val contents: List<ContentInfo> = emptyList()
    ) {
        @Serializable
        data class ContentInfo(
            @SerialName("file_id") override val cloudId: String,
            @SerialName("file_name") override val name: String,
            @SerialName("file_type_cd") private val mType: Int,
            @SerialName("exif_camera_day") private val mDateTaken: String,
            @SerialName("update_date") private val mDateModified: String,
            @SerialName("file_data_size") private val mSize: Long,
            @SerialName("orientation") override val rotate: Int,
            @SerialName("thumbnail_cd") private val mThumbnailStatus: Int,
            @SerialName("resize_cd") private val mResizeStatus: Int
        ) : CloudContent {
            // Anything that is not an image file type is treated as a video
            override val type: MediaType
                get() = if (mType == FileTypes.Image.rawValue) MediaType.Image else MediaType.Video

            /**
             * The string is parsed again on every access rather than cached, so repeated reads
             * repeat the parse.
             */
            override val dateTaken: ParsedDate
                get() = DateParser.parse(mDateTaken)

            override val dateModified: ParsedDate
                get() = DateParser.parse(mDateModified)

            override val size: Long
                get() = mSize

            /**
             * The raw code is mapped at read time, so the handling of unknown codes is left to
             * fromValue.
             */
            override val thumbnailStatus: ImageCreationStatus
                get() = ImageCreationStatus.fromValue(mThumbnailStatus)

            override val resizeStatus: ImageCreationStatus
                get() = ImageCreationStatus.fromValue(mResizeStatus)
        }
    }
}
