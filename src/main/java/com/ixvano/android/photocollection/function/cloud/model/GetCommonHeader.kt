/*
 * Holds the serializable request and response bodies for one cloud call, each with its own nested
 * exception types for failures. The request carries an integer flag and the response a single
 * required string.
 */
package com.ixvano.android.photocollection.function.cloud.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object GetCommonHeader {
        class Exception : RuntimeException()

    @Serializable
        data class Request(
            @SerialName("id_app_auth_flg") val idAppAuthFlg: Int = 1
        ) {
            class SerializerException : RuntimeException()
            class ParseException : RuntimeException()
        }

        @Serializable
        data class Response(
                @SerialName("docomo_id") val docomoId: String
        ) {
            class SerializerNullPointerException : RuntimeException()
            class IOException : RuntimeException()
        }
    }
