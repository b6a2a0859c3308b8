package com.ixvano.android.photocollection.function.content.db.entity

import com.ixvano.android.photocollection.function.content.db.entity.data.OperationError

/** A sync operation on one content (a row of the `operation` table): what it does, how far it is, and why it failed. */
data class OperationData(val id: Long, val type: Type, val state: State = State.Waiting, val error: OperationError? = null) {
    enum class Type { AutoUpload, Upload, ShareUpload, Download }

    enum class State { Waiting, Running, Success, Failure, Cancelled }

    val isFinished: Boolean get() = state != State.Waiting && state != State.Running
}
