package com.ixvano.android.photocollection.ui.base

import com.ixvano.AppState
import com.ixvano.AppLogger
import com.ixvano.RequestCode
import com.ixvano.isLowMemory

/** What every screen does when it starts: its app-status callbacks and its screen log. */
object BaseActivityHelper {
    /**
     * Registers the screen [name]'s callbacks and checks the app's status: a forced version-up goes to
     * [onForceVersionUp] (kept for whoever finds one), low memory to [onLowMemory], and a status with
     * nothing to report to [onStatusOk].
     */
    @JvmStatic
    fun registerScreen(name: String, onForceVersionUp: () -> Unit, onStatusOk: () -> Unit, onLowMemory: () -> Unit) {
        AppLogger.log("start $name")
        RequestCode.onForceVersionUp = onForceVersionUp
        val activity = AppState.currentActivity
        if (activity != null && isLowMemory(activity)) onLowMemory() else onStatusOk()
    }

    @JvmStatic
    fun checkAppStatus(name: String, onForceVersionUp: () -> Unit, onStatusOk: () -> Unit, onLowMemory: () -> Unit) =
        registerScreen(name, onForceVersionUp, onStatusOk, onLowMemory)

    @JvmStatic
    fun registerCallbacks(name: String, onForceVersionUp: () -> Unit, onStatusOk: () -> Unit, onLowMemory: () -> Unit) =
        registerScreen(name, onForceVersionUp, onStatusOk, onLowMemory)

    /** Logs that the screen [name] with id [id] is shown. */
    @JvmStatic
    fun setScreenId(name: String, id: String) {
        AppLogger.log("screen $name $id")
    }

    @JvmStatic
    fun logScreen(name: String, id: String) = setScreenId(name, id)
}
