package com.ixvano

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.ixvano.android.openidconnectsdk.auth.AuthorizationActivity
import com.ixvano.android.photocollection.function.content.constants.MediaType
import com.ixvano.android.photocollection.function.content.db.entity.OperationData
import com.ixvano.android.photocollection.function.content.db.entity.data.OperationError
import com.ixvano.android.photocollection.function.content.db.view.Content
import com.ixvano.android.photocollection.function.content.repository.ContentRepository
import com.ixvano.android.photocollection.function.setting.AutoUploadSettings
import com.ixvano.android.photocollection.function.sync.SyncManager
import com.ixvano.android.photocollection.function.sync.sendCancel
import com.ixvano.android.photocollection.function.sync.upload.AutoUploadWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

/** Callbacks of long-running work. 1: the authorization page could not open, so the sign-in ends with its code. 2: see [attachCompleter]. */
class UploadFutureResolver(private val owner: Any, private val id: Int) : (Int) -> Unit, CallbackToFutureAdapter.Resolver<ListenableWorker.Result> {
    override fun invoke(code: Int) {
        when (id) {
            1 -> if (code != 0) (owner as AuthorizationActivity).finishWithResult(code)
            else -> throw IllegalArgumentException("Unknown callback $id")
        }
    }

    /** 2: the auto-upload worker's run, which succeeds when the upload run ends. */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): Any {
        val worker = owner as AutoUploadWorker
        worker.uploadJob = AppCoroutineScope.launch(Dispatchers.IO) {
            UploadManager.autoUpload(worker.applicationContext)
            completer.set(ListenableWorker.Result.success())
        }
        return "AutoUploadWorker"
    }
}

/** One operation as the operation channel sends it. */
data class OperationItem(val data: OperationData)

object UploadProgress {
    /** The operations of one type in a snapshot, and whether the type started or finished with it. */
    class Group(item: OperationItem) {
        val items = mutableListOf(item)
        var started = false
        var finished = false

        fun totalCount() = items.size
        fun pendingCount() = items.count { it.data.state == OperationData.State.Waiting }
        fun successCount() = items.count { it.data.state == OperationData.State.Success }
        fun failureCount() = items.count { it.data.isFinished && it.data.state != OperationData.State.Success }
        fun isDone() = items.all { it.data.isFinished }
    }
}

/** Records the operations in [ids] as cancelled while waiting (3) or failed while running (6), each with its error. */
class OperationErrorRecorder(private val ids: List<*>, private val repository: ContentRepository, private val kind: Int) : Runnable {
    override fun run() {
        val (from, to) = when (kind) {
            3 -> OperationData.State.Waiting to OperationData.State.Cancelled
            6 -> OperationData.State.Running to OperationData.State.Failure
            else -> throw IllegalArgumentException("Unknown notifier $kind")
        }
        ids.forEach { repository.database.getOperationDao().update((it as OperationData).copy(state = to), from) }
    }
}

/** The auto upload: its schedule, its runs, and the errors that stop it. */
object UploadManager {
    private const val WORK = "AutoUploadWorker"

    /** Records [error] for the pending operations of [type]: the sync queue stops them. */
    @JvmStatic
    fun setOperationError(type: OperationData.Type, error: OperationError) {
        SyncManager.scope().launch { sendCancel(type, error) }
    }

    /** Runs the auto upload every 15 minutes on the network and timing the settings ask for, or stops it when it is off. */
    @JvmStatic
    fun schedule(context: Context) {
        val work = WorkManager.getInstance(context)
        if (!AutoUploadSettings.isEnabled()) {
            work.cancelUniqueWork(WORK)
            return
        }
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (AutoUploadSettings.getNetworkType() == AutoUploadSettings.NetworkType.WiFi) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresCharging(AutoUploadSettings.getTiming() == AutoUploadSettings.Timing.OnlyCharging)
            .build()
        work.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<AutoUploadWorker>(15, TimeUnit.MINUTES).setConstraints(constraints).build())
    }

    /**
     * One run: the device media that the settings select and that are not recorded yet become AutoUpload
     * operations, and every waiting one is uploaded. Returns once none of them waits or runs.
     */
    suspend fun autoUpload(context: Context) {
        addDeviceMedia(context)
        val operations = ContentRepository.database.getOperationDao()
        val ids = operations.get(OperationData.Type.AutoUpload, OperationData.State.Waiting).map { it.id }
        ContentRepository.progress.value.value = ContentRepository.Progress(0, ids.size)
        ContentRepository.upload(OperationData.Type.AutoUpload)
        ContentRepository.operationState.first { state ->
            val items = state?.get(OperationData.Type.AutoUpload)?.items.orEmpty().associateBy { it.data.id }
            ids.all { items[it]?.data?.isFinished == true }
        }
    }

    private fun addDeviceMedia(context: Context) {
        val video = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        val types = listOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) +
            if (AutoUploadSettings.getFileCategory() == AutoUploadSettings.FileCategory.OnlyPhoto) emptyList() else listOf(video)
        val sinceNow = AutoUploadSettings.getFileRange() == AutoUploadSettings.FileRange.SinceNow
        val selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (${types.joinToString { "?" }})" +
            if (sinceNow) " AND ${MediaStore.MediaColumns.DATE_ADDED} >= ?" else ""
        val args = types.map { it.toString() } + listOfNotNull((AutoUploadSettings.getSince() / 1000).toString().takeIf { sinceNow })
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_TAKEN, MediaStore.Files.FileColumns.MEDIA_TYPE)
        context.contentResolver.query(MediaStore.Files.getContentUri("external"), columns, selection, args.toTypedArray(), null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val isVideo = cursor.getInt(4) == video
                val uri = ContentUris.withAppendedId(
                    if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))
                val taken = LocalDateTime.ofInstant(Instant.ofEpochMilli(cursor.getLong(3)), ZoneId.systemDefault())
                val content = Content(if (isVideo) MediaType.Video else MediaType.Image, cursor.getString(1), cursor.getLong(2), taken)
                ContentRepository.database.getContentDao().addLocal(cursor.getLong(0), uri.toString(), content)?.let {
                    ContentRepository.database.getOperationDao().add(OperationData(it, OperationData.Type.AutoUpload))
                }
            }
        }
    }
}
