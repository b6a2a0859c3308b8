package com.ixvano.android.photocollection.function.content.repository

import com.ixvano.AppCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.plus

object SupervisorScopeFactory : () -> CoroutineScope {
    override fun invoke(): CoroutineScope {
        // Each call gets a fresh parentless SupervisorJob, so cancelling it stops only this
        // scope's children, and a failing child leaves its siblings running.
        return AppCoroutineScope + SupervisorJob()
    }
}
