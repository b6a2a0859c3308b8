/*
 * Describes the decoded JSON of a mail-magazine lookup: a permission list whose entries each wrap
 * a magazine id and status, turned into a service name and a receive flag.
 */
package com.ixvano.android.photocollection.function.cloud.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object GetMailMagazineInfo {

    @Serializable
    internal data class Response(
        @SerialName("permission_list")
        val permissionList: List<PermissionInfo>
    ) {
        @Serializable
        internal data class PermissionInfo(
            @SerialName("permission_info")
            val permissionInfo: MailMagazineStatus
        )

        /**
         * Raw id and status are private, so callers read only serviceName and receive, both fixed
         * once when the object is built.
         */
        @Serializable
        internal data class MailMagazineStatus(
            @SerialName("maga_id")
            private val magaId: String,
            @SerialName("maga_status")
            private val magaStatus: Int,
        ) {
            // Derived from the magazine id; unknown ids are rejected
            val serviceName: ServiceName = when (magaId) {
                MAGAID_DPHOTO -> ServiceName.DPhoto
                MAGAID_DMARKET -> ServiceName.DMarket
                else -> throw IllegalStateException()
            }

            /**
             * Only status 1 counts as opted in; any other number, including 0, gives false.
             */
            val receive: Boolean = magaStatus == MAGASTATUS_OPT_IN
        }
    }

    private const val MAGAID_DPHOTO = "DPH000000001"
    private const val MAGAID_DMARKET = "TOP000000001"
    private const val MAGASTATUS_OPT_IN = 1
}
