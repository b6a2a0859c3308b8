/*
 * Decodes a JSON response whose "android" object carries allow and deny URI string sets for a
 * WebView.
 */
package com.ixvano.android.photocollection.function.file.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * WebViewの許可/拒否URLリスト
 */
sealed class WebViewAllowDenyUriList {
    // APIレスポンスの型定義
    @Serializable
    data class Response(
        @SerialName("android") val allowDenyUriList: AllowDenyUriList,
    ) {
        /**
         * Both sets default to empty, so a missing "allow_list" or "deny_list" key decodes without
         * error, and duplicate entries collapse.
         */
        @Serializable
        data class AllowDenyUriList(
            @SerialName("allow_list") val allowList: Set<String> = setOf(),
            @SerialName("deny_list") val denyList: Set<String> = setOf(),
        )
    }
}
