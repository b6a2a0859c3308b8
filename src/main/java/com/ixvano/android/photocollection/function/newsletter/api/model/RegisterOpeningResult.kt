package com.ixvano.android.photocollection.function.newsletter.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

object RegisterOpeningResult {

    /**
     * 開封登録APIの request model class です.
     *
     * @property messageId メッセージID (xAPL_msg_id)
     * @property serviceId サービスID (service_id)
     * @property dataId  データID (data_id)
     * @property openedTime   開封時刻 (opened_time)
     */
    @Serializable
    data class Request(
        @SerialName("service_id") val serviceId: String,
        @SerialName("data_id") val dataId: String,
        @SerialName("xAPL_msg_id") val messageId: String
    ) : AplRequestBase() {
        /**
         * Set once, when the Request is built, to Asia/Tokyo wall-clock time as 14 digits with no
         * zone offset; being outside the constructor, callers cannot supply it.
         */
        @SerialName("opened_time") val openedTime: String = ZonedDateTime.now(ZoneId.of("Asia/Tokyo"))
            .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
    }
}
