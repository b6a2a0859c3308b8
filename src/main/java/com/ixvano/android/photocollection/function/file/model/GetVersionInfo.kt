/*
 * Models the version-info response and exposes the forced-update code, received as a string, as a
 * nullable integer next to the user policy version.
 */
package com.ixvano.android.photocollection.function.file.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

sealed class GetVersionInfo {
    /**
     * GetVersionInfoResponse.
     */
    @Serializable
    data class Response(
        @SerialName("forced_ver_up_android")
        private val mForcedVersionUpCode: String,

        @SerialName("user_policies_ver_android")
        val userPolicyVersion: Int,

        ) {

        /**
         * Parsed on each read, so "12" gives 12, while text that isn't an Int, such as "abc" or a
         * value too large for Int, gives null instead of throwing.
         */
        val forcedVersionUpCode: Int?
            get() = runCatching {
                mForcedVersionUpCode.toInt()
            }.getOrNull()

    }
}
