package com.ixvano.android.photocollection.function.sync

/**
 * Only item.content is used. Downloads go through download, so do not swap this with the upload path.
 */
internal suspend fun dequeueDownloadItem(item: SyncManager.Item) {
    SyncManager.download(item.content)
}
