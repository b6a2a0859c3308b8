package com.ixvano.android.photocollection.function.content.db.view

import com.ixvano.android.photocollection.function.content.constants.MediaType
import org.threeten.bp.LocalDateTime

/**
 * A piece of media as the sync reads it (a row of the `content_view` view): its kind, file name, size in bytes,
 * when it was taken, its id and the device Uri of its file.
 */
data class Content(val type: MediaType, val name: String, val size: Long, val dateTaken: LocalDateTime, val id: Long = 0, val uri: String = "") {
    /** The MIME type of the file's extension, or "" when the cloud service does not take that extension. */
    fun getMimeType(): String = MIME_TYPES[name.substringAfterLast('.', "").lowercase()].orEmpty()

    private companion object {
        val MIME_TYPES = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
            "heic" to "image/heic", "heif" to "image/heif", "webp" to "image/webp", "bmp" to "image/bmp",
            "mp4" to "video/mp4", "3gp" to "video/3gpp", "mov" to "video/quicktime", "webm" to "video/webm",
        )
    }
}
