/*
 * Wraps an album id and its contents in an album-upload transfer message and suspends until
 * SyncManager's channel accepts it.
 */
package com.ixvano.android.photocollection.function.sync

import com.ixvano.android.photocollection.function.content.db.view.Content

private suspend fun sendAlbumUpload(albumId: Long, contents: List<Content>): Unit = SyncManager.channel()
  .send(SyncManager.Messages.Transfer.albumUpload(albumId, contents))
