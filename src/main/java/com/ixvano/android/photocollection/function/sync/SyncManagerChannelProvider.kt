/*
 * Creates a buffered message channel and starts one consumer coroutine in SyncManager's scope that
 * passes each received message to SyncManager.handle.
 */
package com.ixvano.android.photocollection.function.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * メッセージ処理のためのチャンネル。
 *
 * @return メッセージ処理のためのチャンネル。
 */
internal object SyncManagerChannelProvider : () -> Channel<Any> {
    /**
     * Each call makes a new channel and a new consumer, so callers must reuse one result to keep
     * messages on a single queue.
     */
    override fun invoke(): Channel<Any> =
        Channel<Any>(Channel.BUFFERED).also { channel ->
            // Consume queued messages on the default dispatcher
            SyncManager.scope().launch(Dispatchers.Default) {
                // Messages are handled one at a time in arrival order, and the loop ends only once
                // the channel is closed and drained.
                for (message in channel) {
                    SyncManager.handle(message)
                }
            }
        }
}
