package com.ixvano.android.photocollection.function.newsletter.api.model

import com.ixvano.android.photocollection.common.PhotoCloudApplication
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request fields shared by newsletter API calls. Both platform and package_name may be absent when decoding;
 * they then take the same defaults as a new request. The Application instance must already be available.
 */
@Serializable
open class AplRequestBase {
    @SerialName("platform")
    val platform: String = "02"

    @SerialName("package_name")
    val packageName: String = PhotoCloudApplication.Companion.getInstance().packageName
}

/**
 * Base of newsletter API responses. result is compared with the RESULT_ constants; isNoData is derived from the
 * decoded result when absent, and set only when the object is built.
 */
@Serializable
open class AplResponseBase {
    @SerialName("result")
    val result: String? = null

    @SerialName("isNoData")
    val isNoData: Boolean = result == RESULT_NO_DATA

    companion object {
        const val RESULT_SUCCESS = "000000000"
        const val RESULT_KEY_CHANGED = "000000001"
        const val RESULT_PERMISSION_CHANGED = "000000002"
        const val RESULT_KEY_REGISTERED = "000000003"
        const val RESULT_NO_DATA = "999999999"
        const val RESULT_PERMISSION_NOT_INITIALIZED = "100000000"
    }
}
