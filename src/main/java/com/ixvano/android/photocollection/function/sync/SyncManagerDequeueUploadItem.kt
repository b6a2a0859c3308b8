package com.ixvano.android.photocollection.function.sync

/**
 * Only item.content is used. Uploads go through upload, so do not swap this with the download path.
 */
internal suspend fun dequeueUploadItem(item: SyncManager.Item) {
    SyncManager.upload(item.content)
}
