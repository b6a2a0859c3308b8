/*
 * Models the JSON memory reply, mapping its single "file_id" key to fileId.
 */
package com.ixvano.android.photocollection.function.cloud.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object GetMemory {
    @Serializable
    data class Response(
        @SerialName("file_id")
        val fileId: String
    )
}
