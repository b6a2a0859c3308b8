package com.ixvano.android.photocollection.function.notification.memory

import kotlinx.coroutines.CoroutineScope

// Coroutine body run by the worker's doWork; delegates to the companion's suspend function.
internal suspend fun CoroutineScope.doWorkCoroutine() {
    // Any exception thrown by runners propagates to this function's caller.
    MemoriesNotificationWorker.runners()
}
