package com.ixvano.android.photocollection.function.content.constants

/** The kind of a piece of media. */
enum class MediaType { Image, Video }
