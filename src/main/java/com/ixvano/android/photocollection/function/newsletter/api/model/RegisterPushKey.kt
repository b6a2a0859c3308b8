/*
 * Defines the JSON bodies for push-token calls: registering a token with a permission flag,
 * changing the permission flag, and replacing the token. Each request extends AplRequestBase and
 * maps its properties to snake_case keys through @SerialName. The shared Response returns an
 * optional data_id, the same key the flag-update and token-change requests send.
 */
package com.ixvano.android.photocollection.function.newsletter.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Holds no state and only groups the request and response classes.
 */
object RegisterPushKey {
    /**
     * 登録/更新 要求
     */
    @Serializable
    data class RequestRegisterToken(
        @SerialName("service_id")
        val serviceId: String,
        @SerialName("registration_id")
        val token: String,
        @SerialName("permission_flag")
        val flag: String
    ) : AplRequestBase()

    /**
     * 認証フラグ更新 要求
     */
    @Serializable
    data class RequestSetPermissionFlag(
        @SerialName("service_id")
        val serviceId: String,
        @SerialName("data_id")
        val dataId: String,
        @SerialName("permission_flag")
        val flag: String
    ) : AplRequestBase()

    /**
     * プッシュトークンを変更する
     */
    @Serializable
    data class RequestChangeToken(
        @SerialName("service_id")
        val serviceId: String,
        @SerialName("registration_id")
        val token: String,
        @SerialName("data_id")
        val dataId: String
    ) : AplRequestBase()

    /**
     * dataId is nullable, so a JSON null decodes without error.
     */
    @Serializable
    data class Response(
        @SerialName("data_id")
        val dataId: String?
    ) : AplResponseBase()
}
