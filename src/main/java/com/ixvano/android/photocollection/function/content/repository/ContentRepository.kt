package com.ixvano.android.photocollection.function.content.repository

import androidx.room.InvalidationTracker
import androidx.room.Room
import com.ixvano.OperationItem
import com.ixvano.UploadProgress
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.content.db.ContentDatabase
import com.ixvano.android.photocollection.function.content.db.entity.OperationData
import com.ixvano.android.photocollection.function.sync.sendUpload
import java.util.concurrent.Executor
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch

/**
 * The contents and their sync operations. The operation channel's producer sends the `operation` rows on every
 * change, and [OperationFlowCollector] turns them into [operationState], one group a type.
 */
object ContentRepository {
    /** How many items of the running upload are through, of how many. */
    data class Progress(val done: Int, val total: Int) {
        companion object {
            val default = Progress(0, 0)
        }
    }

    enum class ShareUploadStatus { Uploading, Success, Fail }

    val database: ContentDatabase by lazy {
        Room.databaseBuilder(PhotoCloudApplication.Companion.getInstance(), ContentDatabase::class.java, "content.db").build()
    }

    val scope = lazy(DefaultScopeFactory)

    val operationState = MutableStateFlow<Map<OperationData.Type, UploadProgress.Group>?>(null)

    val shareUploadStatus = MutableStateFlow<ShareUploadStatus?>(null)

    val progress = lazy(StateFlowFactory)

    private val operations = lazy(ChannelProducerFactory(this))

    init {
        scope.value.launch { operations.value.consumeAsFlow().collect(OperationFlowCollector(this@ContentRepository, scope.value)) }
    }

    /** Where the operation records are written, off the caller's thread. */
    fun queryExecutor(): Executor = database.queryExecutor

    /** Sends the waiting operations of [type] to the sync queue. */
    suspend fun upload(type: OperationData.Type) {
        val waiting = database.getOperationDao().get(type, OperationData.State.Waiting).map { it.id }
        sendUpload(database.getViewDao().get(waiting))
    }
}

/** Sends every `operation` row to [channel], now and after each change of the table. */
suspend fun runChannelProducer(channel: Channel<List<OperationItem>>, repository: ContentRepository) {
    val changes = Channel<Unit>(Channel.CONFLATED).apply { trySend(Unit) }
    repository.database.invalidationTracker.addObserver(object : InvalidationTracker.Observer("operation") {
        override fun onInvalidated(tables: Set<String>) {
            changes.trySend(Unit)
        }
    })
    changes.consumeEach { channel.send(repository.database.getOperationDao().getAll().map(::OperationItem)) }
}
