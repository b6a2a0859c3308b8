package com.ixvano

import android.util.Log

/** The app's log. */
object AppLogger {
    @JvmStatic
    val instance get() = this
    private const val TAG = "PhotoCollection"
    fun debug(message: String) { Log.d(TAG, message) }
    fun info(message: String) { Log.i(TAG, message) }
    fun warn(message: String) { Log.w(TAG, message) }
    @JvmStatic fun log(message: String) { Log.d(TAG, message) }
    @JvmStatic fun logError(e: Throwable, message: String) { Log.e(TAG, message, e) }
}
