/*
 * Drives the login screen through the OpenID Connect SDK under Robolectric, playing each step that
 * Android and the browser would take. signIn taps the button and captures the SDK request, and
 * sdkController creates the SDK screen on a network marked online. signInAs adds an HTTPS provider
 * server, posts its sign-in form through Browser, relays the redirect and feeds the SDK result
 * back to the login screen before running the test's checks. The CLOUD endpoint is pointed at the
 * shared test cloud server before every test, and the OIDC endpoint is set per test. One test
 * follows a signed-in session through restart, upload and logout; the others check the ED0029
 * dialog and its buttons.
 */
package com.ixvano.android.photocollection.ui.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.net.NetworkCapabilities
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ixvano.WebEndpoint
import com.ixvano.AppPreferences
import com.ixvano.android.openidconnectsdk.auth.AuthorizationActivity
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.auth.LoginManager
import com.ixvano.android.photocollection.function.notification.memory.MemoriesNotificationWorker
import com.ixvano.android.photocollection.function.setting.AutoUploadSettings
import com.ixvano.android.photocollection.function.sync.AutoUploadWorkerTest
import com.ixvano.android.photocollection.ui.setting.SettingActivity
import com.ixvano.testing.TestServers
import com.ixvano.testing.await
import com.ixvano.testing.clickText
import com.ixvano.testing.screenText
import com.ixvano.stubs.OidcProviderServer
import com.ixvano.testing.AndroidHost
import com.ixvano.testing.Browser
import com.ixvano.testing.TestPki
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * AndroidHost makes Robolectric install the manifest's content providers at process start, before
 * Application.onCreate, as a device does.
 */
@RunWith(AndroidHost::class)
class AuthActivityTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Runs before each test so the app talks to the test cloud server; each test sets the OIDC
     * endpoint separately.
     */
    @Before
    fun pointAtTheCloudStandIn() = WebEndpoint.CLOUD.set(app, TestServers.cloud.url)

    /**
     * setup() takes the activity through create, start and resume, so the login screen is showing
     * when signIn looks for its text.
     */
    private fun loginScreen() = Robolectric.buildActivity(AuthActivity::class.java).setup().get()

    /** Taps "Sign in" and returns the SDK request that the screen launched. */
    private fun signIn(activity: AuthActivity): Intent {
        // The button's label may appear only after the first frames, so this polls while running
        // the main looper.
        await("the login screen") { screenText(activity.window.decorView).contains("Sign in") }
        clickText(activity.window.decorView, "Sign in")
        // Taking the request, rather than peeking at it, removes it from the queue, so a later
        // call sees only newer requests.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /** Runs the SDK's authorization screen on [request] as Android would, and hands its result back. */
    private fun runSdk(activity: AuthActivity, request: Intent): AuthorizationActivity {
        val sdk = startSdk(request)
        // Passing the same request back lets the login screen match the result to the launch it
        // made, with the SDK screen's own result code and data.
        shadowOf(activity).receiveResult(request, shadowOf(sdk).resultCode, shadowOf(sdk).resultIntent)
        return sdk
    }

    /** The SDK screen as Android starts it: a screen that finishes in onCreate is not resumed. */
    private fun startSdk(request: Intent): AuthorizationActivity = sdkController(request).get()

    /**
     * Returns the controller rather than the activity so that signInAs can pause, relaunch and
     * resume the SDK screen around the browser redirect.
     */
    private fun sdkController(request: Intent): org.robolectric.android.controller.ActivityController<AuthorizationActivity> {
        // Set before create so that the SDK screen sees a connected network from its first
        // callback.
        online()
        val controller = Robolectric.buildActivity(AuthorizationActivity::class.java, request).create()
        // An SDK screen that finishes in onCreate is left only created, since Android does not
        // start or resume it; its result is already set by then.
        if (!controller.get().isFinishing) controller.start().resume()
        return controller
    }

    /** The device is on a validated network with internet access. */
    private fun online() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // The active network gets both INTERNET and VALIDATED, the pair that marks a network as
        // having working internet access.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    /** Signs in as [account] from the login screen against the provider stand-in, then runs [check] on that screen. */
    private fun signInAs(account: String, check: (AuthActivity, OidcProviderServer) -> Unit) {
        // The provider serves TLS with a test leaf certificate and knows the client
        // photocollection and its redirect URI. It accepts only the account alice, so any other
        // account is refused. Its lambda forwards to the test cloud's signIn, and use closes the
        // server once check returns.
        OidcProviderServer(TestPki.leaf("provider", null).tls(), "photocollection",
            "com.ixvano.android.photocollection:/oauth2redirect", setOf("alice")) { TestServers.cloud.signIn(it) }.use { provider ->
            WebEndpoint.OIDC.set(app, provider.url)
            val activity = loginScreen()
            val request = signIn(activity)
            val sdk = sdkController(request)
            // The SDK screen's next started activity carries the provider page URL. The form post
            // returns the redirect, which Browser.redirect passes through RedirectActivity to the
            // paused SDK screen.
            Browser.redirect(sdk, Browser.signInOnThePage(shadowOf(sdk.get()).nextStartedActivity.data!!, account))
            // Only after the redirect does the SDK screen hold its final result, which is then
            // delivered to the login screen as the answer to request.
            shadowOf(activity).receiveResult(request, shadowOf(sdk.get()).resultCode, shadowOf(sdk.get()).resultIntent)
            check(activity, provider)
        }
    }

    /**
     * single() requires exactly one WorkInfo under the unique work name, so a missing or
     * duplicated memories run fails the test.
     */
    private fun memories() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(MemoriesNotificationWorker.WORK_NAME).get().single()

    /** Signed in through the provider, the user's session is one the cloud knows: upload, then logout, run on it. */
    @Test
    fun signInThroughTheProviderLogsInMovesOnAndOpensTheCloudSession() = signInAs("alice") { activity, provider ->
        assertTrue((app as PhotoCloudApplication).isLoggedIn)
        // The stored token must be a key among the codes the provider issued, which ties the saved
        // session to this run's sign-in.
        val token = AppPreferences(app).userToken.get()
        assertTrue(provider.codes.containsKey(token))
        // After a successful sign-in the login screen moves on to SettingActivity.
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val queued = memories()
        // Restarting the application object must keep the queued memories work: the same WorkInfo
        // id before and after shows that onCreate did not replace it.
        app.onTerminate()
        app.onCreate()
        assertEquals("a restart keeps the pending memories run", queued.id, memories().id)

        // Puts one device image with id 21 in the media store that the auto-upload worker reads,
        // then turns on uploading of all files over any network.
        AutoUploadWorkerTest.DeviceMediaStore.images = mapOf(21L to ("photo21.jpg" to 9L))
        Robolectric.setupContentProvider(AutoUploadWorkerTest.DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        AutoUploadSettings.setFileRange(AutoUploadSettings.FileRange.AllFileInDevice)
        AutoUploadSettings.setNetworkType(AutoUploadSettings.NetworkType.All)
        AutoUploadSettings.setEnabled(true)
        // Upload runs in the background, so the test polls until the cloud server holds a file
        // whose name contains photo21.jpg.
        await("the upload") { TestServers.cloud.files.values.any { it.first.contains("photo21.jpg") } }

        var done = false
        // The callback flag is the only sign that the logout request has finished, so await polls
        // it.
        LoginManager.logoutWithRequest { done = true }
        await("the logout") { done }
        // Logout must end the token's session on the server and cancel the memories work that was
        // queued at sign-in.
        assertFalse("the server ended the session", TestServers.cloud.sessions.containsKey(token))
        assertEquals(WorkInfo.State.CANCELLED, memories().state)
    }

    /**
     * mallory is not among the provider's accounts, so the sign-in is refused, the dialog shows
     * the provider's code and the app stays logged out.
     */
    @Test
    fun refusedSignInShowsED0029WithTheProvidersCode() = signInAs("mallory") { _, _ ->
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Sign-in failed. (ED0029: -1003)", shadowOf(dialog).message)
        assertFalse((app as PhotoCloudApplication).isLoggedIn)
    }

    @Test
    fun failedSignInShowsED0029WithItsCodeAndItsButtonsRetryOrClose() {
        // Points the SDK at a local plain-http endpoint; the test expects the SDK screen to finish
        // with RESULT_OK and a result extra of -1014, which the dialog then shows.
        WebEndpoint.OIDC.set(app, "http://127.0.0.1:8080/")
        val activity = loginScreen()
        val sdk = runSdk(activity, signIn(activity))
        assertEquals(Activity.RESULT_OK, shadowOf(sdk).resultCode)
        assertEquals(-1014, shadowOf(sdk).resultIntent.getIntExtra("result", 0))

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Sign-in failed. (ED0029: -1014)", shadowOf(dialog).message)
        // The positive button retries by launching a fresh AuthorizationActivity request. It is
        // peeked here so that it stays queued for the next runSdk.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AuthorizationActivity::class.java.name, shadowOf(activity).peekNextStartedActivityForResult().intent.component!!.className)

        // The retry fails the same way, and the negative button on its dialog closes the login
        // screen.
        runSdk(activity, shadowOf(activity).nextStartedActivityForResult.intent)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
