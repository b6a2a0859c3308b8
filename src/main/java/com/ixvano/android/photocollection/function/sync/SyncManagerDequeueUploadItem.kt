package com.ixvano.android.photocollection.function.sync

/**
 * Only item.a is used. Uploads go through v, so do not swap this with the download path.
 */
internal suspend fun dequeueUploadItem(item: SyncManager.a) {
    SyncManager.v(item.a)
}
