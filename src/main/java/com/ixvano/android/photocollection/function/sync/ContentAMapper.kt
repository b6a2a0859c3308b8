package com.ixvano.android.photocollection.function.sync

import com.ixvano.android.photocollection.function.content.db.view.Content

/**
 * Holds no state. Unlike its siblings, it calls SyncManager.Item directly rather than through
 * SyncManager.Item.b.
 */
internal object ContentAMapper : (Content) -> Any {
    override fun invoke(content: Content): Any = SyncManager.Item.create(content)
}
