/*
 * Builds the serializable delete request body, where create wraps each ID string in FileIds. For
 * example, ["a","b"] becomes {"file_id_list":[{"file_id":"a"},{"file_id":"b"}]}, and an empty list
 * gives an empty array.
 */
package com.ixvano.android.photocollection.function.cloud.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object DeleteContent {

    @Serializable
    data class Request(
        @SerialName("file_id_list") val fileIdList: List<FileIds>
    ) {

        @Serializable
        data class FileIds(
            @SerialName("file_id") val fileId: String
        )

        companion object {
            fun create(ids: List<String>) = Request(fileIdList = ids.map { FileIds(fileId = it) })
        }
    }
}
