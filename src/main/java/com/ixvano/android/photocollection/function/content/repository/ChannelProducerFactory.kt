/*
 * Each call creates a buffered channel of operation-item lists and returns it at once, while
 * runChannelProducer fills it in a coroutine on the repository's scope using the IO dispatcher.
 */
package com.ixvano.android.photocollection.function.content.repository

import com.ixvano.OperationItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class ChannelProducerFactory(
    private val repository: ContentRepository,
) : () -> Channel<List<OperationItem>> {
    override fun invoke(): Channel<List<OperationItem>> {
        val channel = Channel<List<OperationItem>>(capacity = Channel.BUFFERED)
        repository.scope.value.launch(Dispatchers.IO) {
            runChannelProducer(
                channel = channel,
                repository = repository,
            )
        }
        return channel
    }
}
