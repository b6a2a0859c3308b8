package com.ixvano.android.photocollection.function.sync

/**
 * Only item.a is used. Downloads go through h, so do not swap this with the upload path.
 */
internal suspend fun dequeueDownloadItem(item: SyncManager.a) {
    SyncManager.h(item.a)
}
