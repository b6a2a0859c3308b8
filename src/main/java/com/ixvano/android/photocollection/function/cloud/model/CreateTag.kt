/*
 * Kotlinx-serialization payloads for album tag calls: create a tag by name, add files to a tag id,
 * rename it, and read back the tag id. The create and add requests take plain string ids and send
 * them as FileInfo entries.
 */
package com.ixvano.android.photocollection.function.cloud.model

import com.ixvano.android.photocollection.function.cloud.model.params.FileInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

object CreateTag {

    /**
     * Because ids is Transient, the JSON holds only album_tag_name and file_id_list; for example
     * ids ["a","b"] becomes two FileInfo items.
     */
    @Serializable
    data class RequestCreate(
        @SerialName("album_tag_name")
        val name: String,
        @Transient
        val ids: List<String> = listOf()
    ) {
        // Derived from ids; not part of equals/hashCode/toString/copy
        @SerialName("file_id_list")
        val files: List<FileInfo> = ids.map { FileInfo(it) }
    }

    @Serializable
    data class RequestAddContents(
        @SerialName("album_tag_id")
        val id: Long,
        @Transient
        val ids: List<String> = listOf()
    ) {
        // Derived from ids; not part of equals/hashCode/toString/copy
        @SerialName("file_id_list")
        val files: List<FileInfo> = ids.map { FileInfo(it) }
    }

    /**
     * The id is nullable, so a null album_tag_id decodes without error.
     */
    @Serializable
    data class Response(
        @SerialName("album_tag_id")
        val id: Long?,
    )

    @Serializable
    data class RequestRename(
        @SerialName("album_tag_id")
        val id: Long,
        @SerialName("album_tag_name")
        val newName: String
    )
}
