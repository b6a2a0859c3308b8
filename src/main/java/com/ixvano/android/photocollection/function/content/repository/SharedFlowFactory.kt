package com.ixvano.android.photocollection.function.content.repository

import com.ixvano.SharedHolder

object SharedFlowFactory : () -> SharedHolder<ContentRepository.Progress> {
    /**
     * Each call builds a new holder seeded with Progress.default.
     */
    override fun invoke(): SharedHolder<ContentRepository.Progress> {
        return SharedHolder(ContentRepository.Progress.default)
    }
}
