package com.ixvano.android.photocollection.function.cloud.model.params

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * FileInfo.
 * @property id The id.
 */
@Serializable
data class FileInfo(
    @SerialName("file_id")
    val id: String,
)
