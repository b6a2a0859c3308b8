/*
 * Holds the serializable request and response bodies for a download call: a file id is sent, and a
 * signed URL, possibly null, comes back.
 */
package com.ixvano.android.photocollection.function.cloud.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object Download {

    @Serializable
    data class Request(
        @SerialName("file_id") val fileId: String
    ) {
        // Serialized, but not part of equals/hashCode/toString/copy.
        val revision: Int = 1
    }

    @Serializable
    data class Response(
        @SerialName("signed_url") val url: String?
    )
}
