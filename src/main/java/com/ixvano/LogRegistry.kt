package com.ixvano

import android.util.Log

/** The app's loggers, one a topic. */
object LogRegistry {
    class Logger(private val tag: String) {
        fun log(message: String) {
            Log.d(tag, message)
        }
    }

    @JvmField
    val push = Logger("Push")

    @JvmField
    val upload = Logger("Upload")

    @JvmField
    val logger = Logger("PhotoCollection")
}
