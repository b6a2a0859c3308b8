package com.ixvano.android.photocollection.function.sync

import com.ixvano.android.photocollection.function.content.db.entity.OperationData
import com.ixvano.android.photocollection.function.content.db.entity.data.OperationError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * The sync queue: messages go through one channel and are handled one at a time, in arrival order, by the
 * consumer that [SyncManagerChannelProvider] starts in the scope of [SyncManagerScopeProvider].
 */
object SyncManager {
    private val scope by lazy(SyncManagerScopeProvider)
    private val channel by lazy(SyncManagerChannelProvider)

    /** The operations stopped so far, with their errors. */
    val errors = mutableListOf<Pair<OperationData.Type, OperationError>>()

    fun k(): CoroutineScope = scope

    fun m(): Channel<Any> = channel

    object Messages {
        /** Stop the operations of [type], with [error]. */
        data class Cancel(val type: OperationData.Type, val error: OperationError)

        fun a(type: OperationData.Type, error: OperationError) = Cancel(type, error)
    }

    suspend fun handle(message: Any) {
        when (message) {
            is Messages.Cancel -> errors += message.type to message.error
        }
    }

    /** Stops every pending upload and download for [reason]. */
    suspend fun cancel(reason: OperationError.Reason) {
        for (type in OperationData.Type.entries) {
            val trigger = if (type == OperationData.Type.Download) OperationError.Trigger.Download else OperationError.Trigger.Upload
            sendCancel(type, OperationError(trigger, reason))
        }
    }
}
