/*
 * Pairs a serializable request holding a temporary file id with a response whose file id falls
 * back to null when the payload omits it.
 */
package com.ixvano.android.photocollection.function.cloud.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object UploadComplete {
    @Serializable
    data class Request(
        @SerialName("temp_file_id") val tempFileId: String
    )

    @Serializable
    data class Response(
        @SerialName("file_id") val fileId: String? = null
    )
}
