/*
 * Returns a new state flow that holds the default progress, so readers see a value before any
 * update.
 */
package com.ixvano.android.photocollection.function.content.repository

import kotlinx.coroutines.flow.MutableStateFlow

object StateFlowFactory : () -> MutableStateFlow<ContentRepository.Progress> {
    override fun invoke(): MutableStateFlow<ContentRepository.Progress> {
        return MutableStateFlow(ContentRepository.Progress.default)
    }
}
