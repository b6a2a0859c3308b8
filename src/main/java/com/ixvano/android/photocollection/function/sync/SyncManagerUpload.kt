/*
 * Wraps contents in an upload transfer message and suspends until SyncManager's channel accepts
 * it.
 */
package com.ixvano.android.photocollection.function.sync

import com.ixvano.android.photocollection.function.content.db.view.Content

internal suspend fun sendUpload(contents: List<Content>): Unit =
    SyncManager.channel().send(SyncManager.Messages.Transfer.upload(contents))
