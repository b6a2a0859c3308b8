package com.ixvano.android.photocollection.ui.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.ixvano.WebEndpoint
import com.ixvano.AppPreferences
import com.ixvano.android.openidconnectsdk.auth.AuthorizationActivity
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.ui.setting.SettingActivity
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AndroidHost::class)
class AuthActivityTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun loginScreen() = Robolectric.buildActivity(AuthActivity::class.java).setup().get()

    /** Taps "Sign in" and returns the SDK request that the screen launched. */
    private fun signIn(activity: AuthActivity): Intent {
        await("the login screen") { screenText(activity.window.decorView).contains("Sign in") }
        clickText(activity.window.decorView, "Sign in")
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /** Runs the SDK's authorization screen on [request] as Android would, and hands its result back. */
    private fun runSdk(activity: AuthActivity, request: Intent): AuthorizationActivity {
        val sdk = startSdk(request)
        shadowOf(activity).receiveResult(request, shadowOf(sdk).resultCode, shadowOf(sdk).resultIntent)
        return sdk
    }

    /** The SDK screen as Android starts it: a screen that finishes in onCreate is not resumed. */
    private fun startSdk(request: Intent): AuthorizationActivity = sdkController(request).get()

    private fun sdkController(request: Intent): org.robolectric.android.controller.ActivityController<AuthorizationActivity> {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val controller = Robolectric.buildActivity(AuthorizationActivity::class.java, request).create()
        if (!controller.get().isFinishing) controller.start().resume()
        return controller
    }

    /** Signs in as [account] from the login screen against the provider stand-in, then runs [check] on that screen. */
    private fun signInAs(account: String, check: (AuthActivity, OidcProviderServer) -> Unit) {
        OidcProviderServer(TestPki.leaf("provider", null).tls(), "photocollection",
            "com.ixvano.android.photocollection:/oauth2redirect", setOf("alice")).use { provider ->
            WebEndpoint.OIDC.set(app, provider.url)
            val activity = loginScreen()
            val request = signIn(activity)
            val sdk = sdkController(request)
            Browser.redirect(sdk, Browser.signInOnThePage(shadowOf(sdk.get()).nextStartedActivity.data!!, account))
            shadowOf(activity).receiveResult(request, shadowOf(sdk.get()).resultCode, shadowOf(sdk.get()).resultIntent)
            check(activity, provider)
        }
    }

    @Test
    fun signInThroughTheProviderLogsInAndMovesOn() = signInAs("alice") { activity, provider ->
        assertTrue((app as PhotoCloudApplication).isLoggedIn)
        assertTrue(provider.codes.containsKey(AppPreferences(app).userToken.get()))
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun refusedSignInShowsED0029WithTheProvidersCode() = signInAs("mallory") { _, _ ->
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Sign-in failed. (ED0029: -1003)", shadowOf(dialog).message)
        assertFalse((app as PhotoCloudApplication).isLoggedIn)
    }

    @Test
    fun failedSignInShowsED0029WithItsCodeAndItsButtonsRetryOrClose() {
        WebEndpoint.OIDC.set(app, "http://127.0.0.1:8080/")
        val activity = loginScreen()
        val sdk = runSdk(activity, signIn(activity))
        assertEquals(Activity.RESULT_OK, shadowOf(sdk).resultCode)
        assertEquals(-1014, shadowOf(sdk).resultIntent.getIntExtra("result", 0))

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Sign-in failed. (ED0029: -1014)", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AuthorizationActivity::class.java.name, shadowOf(activity).peekNextStartedActivityForResult().intent.component!!.className)

        runSdk(activity, shadowOf(activity).nextStartedActivityForResult.intent)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
