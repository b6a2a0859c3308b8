package com.ixvano.android.photocollection.function.sync

import android.net.Uri
import com.ixvano.ApiClient
import com.ixvano.awaitResult
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.cloud.model.HttpError
import com.ixvano.android.photocollection.function.cloud.model.Upload
import com.ixvano.android.photocollection.function.cloud.model.UploadComplete
import com.ixvano.android.photocollection.function.content.db.entity.OperationData
import com.ixvano.android.photocollection.function.content.db.entity.data.OperationError
import com.ixvano.android.photocollection.function.content.db.view.Content
import com.ixvano.android.photocollection.function.content.repository.ContentRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.RequestBody.Companion.toRequestBody
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * The sync queue: messages go through one channel and are handled one at a time, in arrival order, by the
 * consumer that [SyncManagerChannelProvider] starts in the scope of [SyncManagerScopeProvider]. The items of an
 * upload message are uploaded one after another beside the consumer, so that a cancel is handled while they run.
 */
object SyncManager {
    private val scope by lazy(SyncManagerScopeProvider)
    private val channel by lazy(SyncManagerChannelProvider)
    private val uploads = Mutex()

    fun scope(): CoroutineScope = scope

    fun channel(): Channel<Any> = channel

    /** A queued item: the content to transfer. */
    class Item(@JvmField val content: Content) {
        companion object {
            fun create(content: Content): Item = Item(content)
        }
    }

    object Messages {
        /** Stop the operations of [type], with [error]. */
        data class Cancel(val type: OperationData.Type, val error: OperationError)

        /** Upload [contents]. */
        data class Upload(val contents: List<Content>)

        fun cancel(type: OperationData.Type, error: OperationError) = Cancel(type, error)

        object Transfer {
            fun upload(contents: List<Content>) = Upload(contents)
        }
    }

    suspend fun handle(message: Any) {
        when (message) {
            is Messages.Cancel -> {
                val waiting = ContentRepository.database.getOperationDao().get(message.type, OperationData.State.Waiting)
                SyncManagerUploadCancel(ContentRepository)(waiting.map { it.copy(error = message.error) })
            }
            is Messages.Upload -> scope().launch {
                uploads.withLock { message.contents.map(ContentAMapper).forEach { dequeueUploadItem(it as Item) } }
            }
        }
    }

    /** Stops every pending upload and download for [reason]. */
    suspend fun cancel(reason: OperationError.Reason) {
        for (type in OperationData.Type.entries) {
            val trigger = if (type == OperationData.Type.Download) OperationError.Trigger.Download else OperationError.Trigger.Upload
            sendCancel(type, OperationError(trigger, reason))
        }
    }

    /**
     * Uploads [content] unless its operation was stopped: the upload rules first, then the upload request, the
     * file's bytes to the signed URL and the completion. A refusal or failure is recorded on the operation.
     */
    suspend fun upload(content: Content) {
        val operations = ContentRepository.database.getOperationDao()
        val waiting = operations.getAll().firstOrNull { it.id == content.id && it.state == OperationData.State.Waiting } ?: return
        val operation = waiting.copy(state = OperationData.State.Running)
        if (!operations.update(operation, OperationData.State.Waiting)) return
        val request = Upload.Request(content)
        val refusal = when {
            request.isSizeOver() -> OperationError.Reason.SizeOver
            request.isInvalidExifDate() -> OperationError.Reason.InvalidExifDate
            request.isUnsupportedExtension -> OperationError.Reason.UnsupportedExtension
            else -> null
        }
        val error = refusal?.let { OperationError(OperationError.Trigger.Upload, it) } ?: runCatching { send(request, content) }.exceptionOrNull()
            ?.let { OperationError(OperationError.Trigger.Upload, OperationError.Reason.ServerError, (it as? HttpError)?.code ?: 0) }
        if (error == null) {
            operations.update(operation.copy(state = OperationData.State.Success), OperationData.State.Running)
            PhotoCloudApplication.Companion.getInstance().uploadPreferences.lastUploadDatePreference.value
                .save(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")))
        } else {
            SyncManagerUploadFail(ContentRepository)(listOf(operation.copy(error = error)))
        }
        ContentRepository.progress.value.update { it.copy(done = it.done + 1) }
    }

    private suspend fun send(request: Upload.Request, content: Content) {
        val service = ApiClient.service()
        val upload = awaitResult(service.upload(request)).getOrThrow()
        val bytes = PhotoCloudApplication.Companion.getInstance().contentResolver
            .openInputStream(Uri.parse(content.uri))!!.use { it.readBytes() }
        awaitResult(service.put(upload.url!!, bytes.toRequestBody())).getOrThrow()
        val complete = awaitResult(service.uploadComplete(UploadComplete.Request(upload.tempFileId!!))).getOrThrow()
        ContentRepository.database.getContentDao().setUploaded(content.id, complete.fileId!!)
    }
}
