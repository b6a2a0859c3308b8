/*
 * Drives logout, the memories notification worker and the attention broadcast against TestServers'
 * cloud and APL servers. Before each test WebEndpoint points at those servers and a session cookie
 * is set. signIn registers a token on the cloud server and mirrors it in AppPreferences and
 * app.isLoggedIn, so the app and the server agree on who is signed in. The logout test first seeds
 * each kind of state the logout must undo: a newsletter registration, a waiting auto-upload
 * operation and a delayed memories run.
 */
package com.ixvano.android.photocollection.function.auth

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ixvano.AppPreferences
import com.ixvano.WebEndpoint
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.content.constants.MediaType
import com.ixvano.android.photocollection.function.content.db.entity.OperationData
import com.ixvano.android.photocollection.function.content.db.entity.data.OperationError
import com.ixvano.android.photocollection.function.content.db.view.Content
import com.ixvano.android.photocollection.function.content.repository.ContentRepository
import com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter
import com.ixvano.android.photocollection.function.newsletter.repository.NewsletterRepository
import com.ixvano.android.photocollection.function.notification.AttentionUpdateReceiver
import com.ixvano.android.photocollection.function.notification.memory.MemoriesNotificationWorker
import com.ixvano.testing.AndroidHost
import com.ixvano.testing.TestServers
import com.ixvano.testing.await
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDateTime
import java.util.concurrent.TimeUnit

/** Logout, the memories worker and the attention update, against the cloud and APL stand-in servers. */
@RunWith(AndroidHost::class)
class LogoutTest {
    private val app = ApplicationProvider.getApplicationContext<PhotoCloudApplication>()
    /**
     * A getter, so each read takes the shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun pointAtTheStandIns() {
        WebEndpoint.APL.set(app, TestServers.apl.url)
        WebEndpoint.CLOUD.set(app, TestServers.cloud.url)
        // Puts a session cookie on the default endpoint before any request of the test is sent.
        CookieManager.getInstance().setCookie(WebEndpoint.DEFAULT.url(), "g_smt_pasrp=session-1")
    }

    /**
     * memory is the file id the cloud server gets for this token, and null gives it none.
     */
    private fun signIn(token: String, memory: String? = null) {
        TestServers.cloud.signIn(token, memory)
        AppPreferences(app).userToken.save(token)
        AppPreferences(app).userId().save("user-1")
        app.isLoggedIn = true
    }

    private fun runWorker(): WorkInfo.State {
        val request = OneTimeWorkRequestBuilder<MemoriesNotificationWorker>().build()
        WorkManager.getInstance(app).enqueue(request)
        // This waits for any finished state, so a failed run returns FAILED instead of timing out.
        await("the worker") { WorkManager.getInstance(app).getWorkInfoById(request.id).get()!!.state.isFinished }
        return WorkManager.getInstance(app).getWorkInfoById(request.id).get()!!.state
    }

    @Test
    fun logoutEndsTheServerSessionAndClearsTheLocalState() {
        signIn("token-logout")
        // Registering gives Advertisement a dataId, which the logout must clear.
        runBlocking { NewsletterRepository.registerToken(Newsletter.Service.Advertisement, "push-token", true) }
        assertNotNull(Newsletter.Service.Advertisement.dataId)
        runBlocking(Dispatchers.IO) {
            // addLocal returns null when no row is added, and !! then fails the test. The
            // AutoUpload operation gives the logout a waiting sync to cancel.
            val content = ContentRepository.database.getContentDao().addLocal(7, "content://media/7", Content(MediaType.Image, "photo7.jpg", 9, LocalDateTime.now()))!!
            ContentRepository.database.getOperationDao().add(OperationData(content, OperationData.Type.AutoUpload))
        }
        // The one-day delay keeps this run ENQUEUED, so it can only end as CANCELLED if the logout
        // cancels it.
        WorkManager.getInstance(app).enqueueUniqueWork(MemoriesNotificationWorker.WORK_NAME, ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<MemoriesNotificationWorker>().setInitialDelay(1, TimeUnit.DAYS).build())

        var done = false
        // The callback may arrive on another thread, so the test polls done.
        LoginManager.logoutWithRequest { done = true }
        await("the logout") { done }

        assertFalse(TestServers.cloud.sessions.containsKey("token-logout"))
        // A cleared preference reads as an empty string, not null.
        assertEquals("", AppPreferences(app).userToken.get())
        assertEquals("", AppPreferences(app).userId().get())
        assertFalse(app.isLoggedIn)
        assertTrue(Newsletter.Service.entries.all { it.dataId == null })
        val memories = WorkManager.getInstance(app).getWorkInfosForUniqueWork(MemoriesNotificationWorker.WORK_NAME).get()
        assertTrue(memories.all { it.state == WorkInfo.State.CANCELLED })
        // The lambda queries again on each call. single also requires the logout to keep the row
        // rather than delete it.
        val waiting = { runBlocking(Dispatchers.IO) { ContentRepository.database.getOperationDao().getAll().single() } }
        // The cancel happens asynchronously, so the state is polled before the reason is read.
        await("the sync cancel") { waiting().state == OperationData.State.Cancelled }
        assertEquals(OperationError.Reason.Logout, waiting().error!!.reason)
    }

    @Test
    fun failedServerLogoutStillReachesTheCaller() {
        // This token was never signed in on the cloud server, so the server refuses the logout and
        // the callback must still get a failed Result.
        AppPreferences(app).userToken.save("token-unknown")
        var result: Result<*>? = null
        LoginManager.requestLogout { result = it }
        await("the answer") { result != null }
        assertTrue(result!!.isFailure)
    }

    @Test
    fun memoriesWorkerPostsTodaysMemoryAndNothingWithoutOne() {
        signIn("token-memory", memory = "file-42")
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        assertEquals("A memory for today", notifications.getNotification(10).extras.getString("android.title"))

        // Clearing the first notification keeps it from satisfying the second check.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        signIn("token-no-memory")
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        assertNull(notifications.getNotification(10))
    }

    @Test
    fun attentionRequestRefreshesTheData() {
        signIn("token-attention", memory = "file-7")
        // An explicit class lets the broadcast reach AttentionUpdateReceiver.
        app.sendBroadcast(Intent(AttentionUpdateReceiver.ACTION).setClass(app, AttentionUpdateReceiver::class.java))
        val attention = app.getSharedPreferences("attention", Context.MODE_PRIVATE)
        // The receiver stores the memory file id given by the server ("file-7" from signIn) under
        // file_id.
        await("the attention data") { attention.getString("file_id", null) == "file-7" }

    }
}
