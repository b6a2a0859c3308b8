package com.ixvano.android.photocollection.function.newsletter.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * GetConcentInfo API
 **/
object GetConcentInfo {
    /** API request */
    @Serializable
    data class Request(
        @SerialName("service_id")
        val serviceId: String,
        @SerialName("data_id")
        val dataId: String
    ): AplRequestBase()


    /** API response */
    @Serializable
    data class Response(
        @SerialName("permission_flag")
        val permissionFlag: String? = null,
    ): AplResponseBase()
}
