package com.ixvano.android.photocollection.function.content.repository

import com.ixvano.StateHolder

object StateFlowFactory : () -> StateHolder<ContentRepository.Progress> {
    /**
     * Each call builds a new holder seeded with Progress.default.
     */
    override fun invoke(): StateHolder<ContentRepository.Progress> {
        return StateHolder(ContentRepository.Progress.default)
    }
}
