package com.ixvano.android.photocollection.function.sync

import com.ixvano.android.photocollection.function.content.db.view.Content

/**
 * Holds no state. Unlike its siblings, it calls SyncManager.a directly rather than through
 * SyncManager.a.b.
 */
internal object ContentAMapper : (Content) -> Any {
    override fun invoke(content: Content): Any = SyncManager.a.a(content)
}
