package com.ixvano.android.photocollection.function.content.db.entity.data

/** Why a sync operation stopped: what it was doing, the reason, and the server's code if any. */
data class OperationError(val trigger: Trigger, val reason: Reason, val code: Int = 0) {
    enum class Trigger { Upload, Download }

    /** Stopped from outside (state change, logout), refused by the upload rules, or failed at the server. */
    enum class Reason { CancelByStateChanged, Logout, SizeOver, InvalidExifDate, UnsupportedExtension, ServerError }
}
