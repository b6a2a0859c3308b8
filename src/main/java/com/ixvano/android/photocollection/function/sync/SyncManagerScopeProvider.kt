package com.ixvano.android.photocollection.function.sync

import com.ixvano.r9
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.plus

private object SyncManagerScopeProvider : () -> CoroutineScope {
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings. Each call makes a fresh
     * job.
     */
    override fun invoke(): CoroutineScope = r9 + SupervisorJob()
}
