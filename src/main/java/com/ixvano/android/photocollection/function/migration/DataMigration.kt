package com.ixvano.android.photocollection.function.migration

import com.ixvano.android.photocollection.common.PhotoCloudApplication

/** Migrates the stored data from the version that settings hold to the current one. */
object DataMigration {
    const val CURRENT_VERSION = 1

    /**
     * Version 0 is a first start or data from before versioning: nothing of it needs converting, so it is only
     * stamped with the current version. A newer stored version is left alone.
     */
    @JvmStatic
    fun migrate(from: Int) {
        if (from < CURRENT_VERSION) {
            PhotoCloudApplication.instance.settings.dataVersion.value.set(CURRENT_VERSION)
        }
    }
}
