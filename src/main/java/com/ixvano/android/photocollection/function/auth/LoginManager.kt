/*
 * Ends a user session with an optional server logout call followed by local teardown.
 * requestLogout runs the API call on the IO dispatcher and hands its Result to the caller on the
 * main thread, and logoutWithRequest chains that call into logout. logout stops sync and memory
 * notifications, blanks the stored credentials, and clears notifications and the application's
 * logged-in state on IO. It then runs RequestCode.onLogout and the callback on the main thread.
 */
package com.ixvano.android.photocollection.function.auth

import android.app.NotificationManager
import android.content.Context

import com.ixvano.ApiClient
import com.ixvano.AppPreferences
import com.ixvano.RequestCode
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.content.db.entity.data.OperationError
import com.ixvano.android.photocollection.function.newsletter.repository.NewsletterRepository
import com.ixvano.android.photocollection.function.notification.AttentionUpdateReceiver
import com.ixvano.android.photocollection.function.notification.memory.MemoriesNotificationWorker
import com.ixvano.android.photocollection.function.sync.SyncManager
import com.ixvano.awaitResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

/**
 * As a process-wide singleton, one preference wrapper is created and shared by every call.
 */
object LoginManager {

    private var logoutFlag = false

    private val appPreferences = AppPreferences()

    private fun appContext(): Context = PhotoCloudApplication.Companion.getInstance().applicationContext

    private fun preferences(): AppPreferences = appPreferences

    /**
     * Each call starts its own IO coroutine scope, which is tied to no lifecycle, and the
     * completion receives the Result on the main dispatcher, success or failure.
     */
    fun requestLogout(completion: (Result<ResponseBody>) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val response = awaitResult(ApiClient.service().logout())
            withContext(Dispatchers.Main) { completion(response) }
        }
    }

    // Logs out locally once the server-side logout request has finished, whatever its result.
    fun logoutWithRequest(callback: () -> Unit) {
        requestLogout {
            logout { callback() }
        }
    }

    fun logout(callback: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            NewsletterRepository.clearAllDataIds()

            SyncManager.cancel(OperationError.Reason.Logout)

            MemoriesNotificationWorker.cancel()

            logoutFlag = false

            // Credentials are overwritten with empty strings rather than removed.
            preferences().userToken.save("")
            preferences().userId().save("")
            preferences().accountId().save("")
            preferences().loginId().save("")

            preferences().loggedIn().save(false)

            val notificationManager = PhotoCloudApplication.Companion.getInstance().applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.cancelAll()

            AttentionUpdateReceiver.schedule(appContext(), 0)

            PhotoCloudApplication.Companion.getInstance().isLoggedIn = false

            // The main-thread steps run last, so the callback sees the local state already
            // cleared.
            withContext(Dispatchers.Main) {
                RequestCode.onLogout()
                callback()
            }
        }
    }

}
