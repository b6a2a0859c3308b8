/*
 * Passes the ids, the repository and the value 8 to an OperationErrorRecorder, then submits it to
 * the repository's query executor.
 */
package com.ixvano.android.photocollection.function.sync

import com.ixvano.android.photocollection.function.content.repository.ContentRepository
import com.ixvano.OperationErrorRecorder

/**
 * ダウンロードキャンセル時の通知。
 */
private class SyncManagerDownloadCancel(private val receiver: ContentRepository) : (List<*>) -> Unit {
    override fun invoke(ids: List<*>) {
        receiver.queryExecutor().execute(OperationErrorRecorder(ids, receiver, 8))
    }
}
