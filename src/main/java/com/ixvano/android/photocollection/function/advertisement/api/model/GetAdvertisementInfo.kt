/*
 * Maps the advertisement-info JSON response through kotlinx.serialization: "adv_info_list" becomes
 * a list of entries, each with an id, an image URL and a site URL that defaults to empty when
 * absent.
 */
package com.ixvano.android.photocollection.function.advertisement.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serves only as a container for the nested Response type, which does not extend this sealed
 * class.
 */
sealed class GetAdvertisementInfo {

    /** 広告詳細情報 */
    @Serializable
    data class Response(
        /** 広告詳細情報リスト */
        @SerialName("adv_info_list")
        val advertisements: List<AdvertisementInfo>,
    ) {
        /** 広告詳細情報 */
        @Serializable
        data class AdvertisementInfo(
            @SerialName("adv_id")
            val id: String,
            @SerialName("adv_image_url")
            val imageUrl: String,
            @SerialName("adv_site_url")
            val siteUrl: String = "",
        )
    }
}
