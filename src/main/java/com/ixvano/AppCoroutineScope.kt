package com.ixvano

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The app-wide coroutine scope: lives as long as the process; one failing job does not cancel the others. */
object AppCoroutineScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
    val scope: CoroutineScope get() = this
}
