package com.ixvano.android.photocollection.function.sync

import com.ixvano.android.photocollection.function.content.db.view.Content

/**
 * Holds no state; each Content is passed straight to SyncManager.Item.b.c and its result returned.
 */
private object ContentCMapper : (Content) -> Any {
    override fun invoke(content: Content): Any = SyncManager.Item.b.c(content)
}
