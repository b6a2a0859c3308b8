package com.ixvano.android.sdk.cloudstoragebackup.internal.sequence

/** The SDK's sequence in progress, shared by every caller: a backup or restore runs one at a time. */
class SequenceState {
    /** Whether a sequence is running. */
    fun isRunning(): Boolean = checker.state == CompleteChecker.State.RUNNING

    /** Resets the sequence state. */
    fun reset() {
        checker.state = CompleteChecker.State.UNKNOWN
    }

    companion object {
        @JvmField
        val checker = CompleteChecker()
    }
}
