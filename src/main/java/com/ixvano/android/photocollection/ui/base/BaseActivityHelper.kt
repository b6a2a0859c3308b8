package com.ixvano.android.photocollection.ui.base

import com.ixvano.ApiClient
import com.ixvano.AppCoroutineScope
import com.ixvano.AppState
import com.ixvano.AppLogger
import com.ixvano.RequestCode
import com.ixvano.awaitResult
import com.ixvano.isLowMemory
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** What every screen does when it starts: its app-status callbacks and its screen log. */
object BaseActivityHelper {
    /**
     * Registers the screen [name]'s force-version-up callback and checks the app's status with the file server's
     * version info: when its forced version-up code is above this app's version code, the screen in front opens
     * the forced version-up ([RequestCode.onForceVersionUp]); otherwise low memory goes to [onLowMemory], and a
     * status with nothing to report to [onStatusOk]. An unanswered check asks for no version-up.
     */
    @JvmStatic
    fun checkAppStatus(name: String, onForceVersionUp: () -> Unit, onStatusOk: () -> Unit, onLowMemory: () -> Unit) {
        AppLogger.log("start $name")
        RequestCode.onForceVersionUp = onForceVersionUp
        AppCoroutineScope.launch(Dispatchers.Main) {
            val forcedCode = awaitResult(ApiClient.fileService().getVersionInfo()).getOrNull()?.forcedVersionUpCode ?: 0
            val app = PhotoCloudApplication.instance
            val activity = AppState.currentActivity
            when {
                forcedCode > app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode -> RequestCode.onForceVersionUp()
                activity != null && isLowMemory(activity) -> onLowMemory()
                else -> onStatusOk()
            }
        }
    }

    /** Logs that the screen [name] with id [id] is shown. */
    @JvmStatic
    fun setScreenId(name: String, id: String) {
        AppLogger.log("screen $name $id")
    }

    @JvmStatic
    fun logScreen(name: String, id: String) = setScreenId(name, id)
}
