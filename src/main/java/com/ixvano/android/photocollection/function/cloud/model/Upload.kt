/*
 * Models the cloud upload request and response bodies and checks a request against upload limits.
 * A Request is usually built from a Content item: its media type becomes Image or Video, its taken
 * time is formatted in the Asia/Tokyo zone, and its mime type is read from the content.
 */
package com.ixvano.android.photocollection.function.cloud.model

import com.ixvano.android.photocollection.function.cloud.model.params.FileTypes
import com.ixvano.android.photocollection.function.content.constants.MediaType
import com.ixvano.android.photocollection.function.content.db.view.Content
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

object Upload {
    private const val EXIF_DATE_FORMAT = "yyyyMMddHHmmss"

    /** 1024 * 1024 * 30 */
    private const val IMAGE_DATA_SIZE_MAX = 31457280L

    /** 1024 * 1024 * 200 */
    private const val VIDEO_DATA_SIZE_MAX = 209715200L

    @Serializable
    data class Request(
        @Serializable(with = FileTypes.Companion::class)
        @SerialName("file_type_cd") val type: FileTypes,

        @SerialName("file_name") val name: String,

        @SerialName("file_data_size") val size: Long,

        @SerialName("exif_camera_day") val takenDate: String,

        @SerialName("mime_type") val mimeType: String
    ) {
        /**
         * An empty mime type marks the extension as unsupported; this is fixed when the object is
         * constructed.
         */
        val isUnsupportedExtension: Boolean = mimeType.isEmpty()

        /**
         * The taken time is treated as Tokyo local time, and the pattern keeps whole seconds only,
         * dropping any fraction.
         */
        constructor(content: Content) : this(
            type = getFileType(content.type),
            name = content.name,
            size = content.size,
            takenDate = DateTimeFormatter.ofPattern(EXIF_DATE_FORMAT).format(
                ZonedDateTime.ofLocal(content.dateTaken, ZoneId.of("Asia/Tokyo"), null)
            ),
            mimeType = content.getMimeType()
        )

        /**
         * Exifの撮影日時が無効か
         */
        fun isInvalidExifDate(): Boolean = try {
            // Any text that fails to parse as yyyyMMddHHmmss, such as a wrong length or
            // non-digits, throws, and the catch reports it as invalid.
            takenDate.isEmpty() || LocalDateTime.parse(
                takenDate,
                DateTimeFormatter.ofPattern(EXIF_DATE_FORMAT)
            ) == null
        } catch (e: Exception) {
            true
        }

        /**
         * ファイルサイズが上限を超えているか
         */
        fun isSizeOver(): Boolean =
            when (type) {
                // The comparison is strict, so a size exactly equal to the limit is allowed.
                FileTypes.Image -> size > IMAGE_DATA_SIZE_MAX
                FileTypes.Video -> size > VIDEO_DATA_SIZE_MAX
            }

        companion object {
            /**
             * Every media type other than Image is sent as Video.
             */
            private fun getFileType(type: MediaType): FileTypes =
                if (type == MediaType.Image) FileTypes.Image else FileTypes.Video
        }
    }

    /**
     * Both fields default to null, so a response that lacks either key still decodes.
     */
    @Serializable
    data class Response(
        @SerialName("temp_file_id") val tempFileId: String? = null,
        @SerialName("signed_url") val url: String? = null,
    )
}
