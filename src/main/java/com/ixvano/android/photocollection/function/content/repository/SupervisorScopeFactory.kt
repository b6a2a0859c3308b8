package com.ixvano.android.photocollection.function.content.repository

import com.ixvano.AppCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.plus

object SupervisorScopeFactory : () -> CoroutineScope {
    override fun invoke(): CoroutineScope {
        // Each call gets a fresh parentless Job, so cancelling it stops only this scope's
        // children.
        return AppCoroutineScope + Job()
    }
}
