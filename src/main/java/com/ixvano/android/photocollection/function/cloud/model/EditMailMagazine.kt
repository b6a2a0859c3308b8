/*
 * Builds the serializable request body for editing mail magazine settings: a list of permission
 * entries, each wrapping one magazine id and a numeric status. A secondary constructor maps a
 * service and a boolean onto those two fields.
 */
package com.ixvano.android.photocollection.function.cloud.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object EditMailMagazine {
    /**
     * Serialized as an object whose permission_list array holds one wrapped entry per magazine, in
     * list order.
     */
    @Serializable
    data class Request(
        @SerialName("permission_list")
        val permissionList: List<PermissionInfo>,
    ) {
        @Serializable
        data class PermissionInfo(
            @SerialName("permission_info")
            val info: Data,
        ) {
            @Serializable
            data class Data(
                @SerialName("maga_id") val magazineId: String,
                @SerialName("maga_status") val status: Int,
            ) {
                // Picks the mail magazine id for the given service; status is sent as 1 or 0.
                constructor(type: ServiceName, status: Boolean) : this(
                    magazineId = when (type) {
                        // The when has no else branch, so each ServiceName case must map to an id
                        // here or this constructor will not compile.
                        ServiceName.DPhoto -> "DPH000000001"
                        ServiceName.DMarket -> "TOP000000001"
                    },
                    status = if (status) 1 else 0,
                )
            }
        }
    }
}
