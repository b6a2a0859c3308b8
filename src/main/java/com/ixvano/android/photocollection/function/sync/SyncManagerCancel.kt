/*
 * Queues a cancel message for one operation type, carrying the error that caused it, on
 * SyncManager's channel.
 */
package com.ixvano.android.photocollection.function.sync

import com.ixvano.android.photocollection.function.content.db.entity.OperationData
import com.ixvano.android.photocollection.function.content.db.entity.data.OperationError

/**
 * Returns only once send has handed the message to the channel, which may suspend the caller.
 */
internal suspend fun sendCancel(type: OperationData.Type, error: OperationError): Unit =
    SyncManager.channel().send(SyncManager.Messages.cancel(type, error))
