/*
 * Each call returns AppCoroutineScope's context with a new parentless SupervisorJob, so one
 * failing child does not cancel its siblings.
 */
package com.ixvano.android.photocollection.function.sync

import com.ixvano.AppCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.plus

internal object SyncManagerScopeProvider : () -> CoroutineScope {
    override fun invoke(): CoroutineScope = AppCoroutineScope + SupervisorJob()
}
