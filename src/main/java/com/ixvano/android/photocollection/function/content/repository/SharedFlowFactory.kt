/*
 * Makes a shared flow that replays one value, seeded with the default progress so the first
 * collector gets it at once.
 */
package com.ixvano.android.photocollection.function.content.repository

import kotlinx.coroutines.flow.MutableSharedFlow

object SharedFlowFactory : () -> MutableSharedFlow<ContentRepository.Progress> {
    override fun invoke(): MutableSharedFlow<ContentRepository.Progress> {
        return MutableSharedFlow<ContentRepository.Progress>(replay = 1).apply { tryEmit(ContentRepository.Progress.default) }
    }
}
