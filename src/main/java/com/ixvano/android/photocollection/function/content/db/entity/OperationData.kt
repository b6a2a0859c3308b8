package com.ixvano.android.photocollection.function.content.db.entity

/** A sync operation. */
class OperationData {
    enum class Type { AutoUpload, Upload, Download }
}
