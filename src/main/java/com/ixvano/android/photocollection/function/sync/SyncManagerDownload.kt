/*
 * Wraps contents in a download transfer message and suspends until SyncManager's channel accepts
 * it.
 */
package com.ixvano.android.photocollection.function.sync

import com.ixvano.android.photocollection.function.content.db.view.Content

private suspend fun sendDownload(contents: List<Content>): Unit =
    SyncManager.channel().send(SyncManager.Messages.Transfer.download(contents))
