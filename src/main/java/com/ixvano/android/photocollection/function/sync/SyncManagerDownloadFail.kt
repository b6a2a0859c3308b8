/*
 * Passes the ids, the repository and the value 5 to an OperationErrorRecorder, then submits it to
 * the repository's query executor.
 */
package com.ixvano.android.photocollection.function.sync

import com.ixvano.android.photocollection.function.content.repository.ContentRepository
import com.ixvano.OperationErrorRecorder

/**
 * DL失敗時の通知。
 */
private class SyncManagerDownloadFail(private val receiver: ContentRepository) : (List<*>) -> Unit {
    override fun invoke(ids: List<*>) {
        receiver.queryExecutor().execute(OperationErrorRecorder(ids, receiver, 5))
    }
}
