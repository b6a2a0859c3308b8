/*
 * Decodes a cloud capacity response with kotlinx.serialization, mapping snake_case JSON keys to
 * Kotlin properties.
 */
package com.ixvano.android.photocollection.function.cloud.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object GetCapacityInfo {
    /**
     * No field has a default, so decoding throws if the JSON lacks any of these six keys.
     */
    @Serializable
    data class Response(
        @SerialName("capacity")
        val capacity: Long,
        @SerialName("dphoto_used")
        val dphotoUse: Long,
        @SerialName("box_used")
        val boxUsed: Long,
        @SerialName("unused")
        val unused: Long,
        @SerialName("image_file_num")
        val imageFileNum: Int,
        @SerialName("video_file_num")
        val videoFileNum: Int
    )
}
