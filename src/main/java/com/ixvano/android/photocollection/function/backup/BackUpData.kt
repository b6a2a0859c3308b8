/*
 * Backup settings serialized with kotlinx.serialization, where each property is stored under the
 * snake_case key given by its SerialName rather than its Kotlin name.
 */
package com.ixvano.android.photocollection.function.backup

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a key is absent. isUseRoaming
 * defaults to null, which keeps a missing value distinct from false.
 */
@Serializable
data class BackUpData(
    @SerialName("show_service_version")
    val promotionVersion: Int = 0,

    @SerialName("app_policy_version")
    val policyVersion: Int = 0,

    @SerialName("show_version_up_guide_version")
    val guideVersion: Int = 0,

    @SerialName("auto_backup_set")
    val isAutoBackupSet: Boolean = false,

    @SerialName("mail_magazine_set")
    val isMailMagazineSet: Boolean = false,

    @SerialName("auto_upload_enabled")
    val isAutoUploadEnabled: Boolean = true,

    @SerialName("auto_upload_network")
    val isMobileAndWifiNetwork: Boolean = true,

    @SerialName("auto_upload_range")
    val isTargetFileAll: Boolean = true,

    @SerialName("auto_upload_with_movie")
    val isPhotoAndMovie: Boolean = true,

    @SerialName("auto_upload_only_charging")
    val isOnlyCharging: Boolean = true,

    @SerialName("use_roaming")
    val isUseRoaming: Boolean? = null,
) {
    /**
     * Both nested exceptions take no message or cause, so they are told apart by type alone.
     */
    class Exception : RuntimeException()
    class ArrayOutOfBoundsException : RuntimeException()
}
