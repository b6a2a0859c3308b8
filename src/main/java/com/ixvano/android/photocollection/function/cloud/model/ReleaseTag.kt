/*
 * Models a serializable request that carries an album tag id and a file list built from plain id
 * strings.
 */
package com.ixvano.android.photocollection.function.cloud.model

import com.ixvano.android.photocollection.function.cloud.model.params.FileInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

object ReleaseTag {
    /**
     * The ids list itself is left out of the payload; only its FileInfo wrapping is serialized.
     */
    @Serializable
    data class Request(
        @SerialName("album_tag_id") val id: Long,
        @Transient val ids: List<String> = listOf()
    ) {
        // Built from ids; serialized, but not part of equals/hashCode/toString/copy
        @SerialName("file_id_list")
        val files: List<FileInfo> = ids.map { FileInfo(it) }
    }
}
