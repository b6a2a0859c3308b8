/*
 * Binds one album id, so each Content is mapped with that id through SyncManager.Item.b.a.
 */
package com.ixvano.android.photocollection.function.sync

import com.ixvano.android.photocollection.function.content.db.view.Content

private class AlbumContentMapper(private val albumId: Long) : (Content) -> Any {
    override fun invoke(content: Content): Any = SyncManager.Item.b.a(albumId, content)
}
