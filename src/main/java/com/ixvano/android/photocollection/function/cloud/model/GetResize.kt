/*
 * Describes a resize exchange: the request sends a file id; the reply holds a numeric "resize_cd"
 * code and an optional binary, null when absent.
 */
package com.ixvano.android.photocollection.function.cloud.model

import com.ixvano.android.photocollection.function.content.db.entity.ImageCreationStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object GetResize {
    @Serializable
    data class Request(
        @SerialName("file_id")
        val fileId: String
    )

    @Serializable
    data class Response(
        @SerialName("resize_cd")
        private val mResizeStatus: Int,
        @SerialName("resize_binary")
        val binary: String? = null
    ) {
        /**
         * Decoded through fromCode on every read; nothing is cached.
         */
        val status: ImageCreationStatus
            get() = ImageCreationStatus.fromCode(mResizeStatus)
    }
}
