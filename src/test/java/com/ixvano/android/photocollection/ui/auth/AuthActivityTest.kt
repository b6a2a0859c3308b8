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
import com.ixvano.android.openidconnectsdk.auth.AuthorizationActivity
import com.ixvano.testing.await
import com.ixvano.testing.clickText
import com.ixvano.testing.screenText
import com.ixvano.stubs.OidcProviderServer
import com.ixvano.testing.TestPki
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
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
    private fun startSdk(request: Intent): AuthorizationActivity {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val controller = Robolectric.buildActivity(AuthorizationActivity::class.java, request).create()
        if (!controller.get().isFinishing) controller.start().resume()
        return controller.get()
    }

    @Test
    fun signInOpensTheProvidersAuthorizationPage() {
        WebEndpoint.OIDC.set(app, "https://127.0.0.1:8443/")
        val activity = loginScreen()
        val request = signIn(activity)
        assertEquals(AuthorizationActivity::class.java.name, request.component!!.className)
        val sdk = startSdk(request)
        val page = shadowOf(sdk).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        val url = page.data!!
        assertEquals("/authorize", url.path)
        assertEquals("photocollection", url.getQueryParameter("client_id"))
        assertEquals("com.ixvano.android.photocollection:/oauth2redirect", url.getQueryParameter("redirect_uri"))
        assertTrue(url.getQueryParameter("state")!!.isNotEmpty())
    }

    /** Plays the browser on the provider's sign-in page: opens it, types [account] and sends the form. */
    private fun signInOnThePage(page: Uri, account: String): Uri {
        val form = (URL(page.toString()).openConnection() as HttpsURLConnection).run { assertEquals(200, responseCode); inputStream.readBytes().decodeToString() }
        assertTrue(form.contains("<form"))
        val post = URL(page.buildUpon().clearQuery().build().toString()).openConnection() as HttpsURLConnection
        post.instanceFollowRedirects = false
        post.requestMethod = "POST"
        post.doOutput = true
        post.outputStream.write((page.encodedQuery + "&account=" + account).toByteArray())
        assertEquals(302, post.responseCode)
        return Uri.parse(post.getHeaderField("Location"))
    }

    @Test
    fun theProviderAnswersTheSdkRequestWithACodeOrARefusal() {
        OidcProviderServer(TestPki.leaf("provider", null).tls(), "photocollection",
            "com.ixvano.android.photocollection:/oauth2redirect", setOf("alice")).use { provider ->
            WebEndpoint.OIDC.set(app, provider.url)
            val activity = loginScreen()
            val page = shadowOf(startSdk(signIn(activity))).nextStartedActivity.data!!

            val granted = signInOnThePage(page, "alice")
            assertEquals("com.ixvano.android.photocollection", granted.scheme)
            assertEquals(page.getQueryParameter("state"), granted.getQueryParameter("state"))
            assertEquals("alice", provider.codes[granted.getQueryParameter("code")])

            val refused = signInOnThePage(page, "mallory")
            assertEquals("access_denied", refused.getQueryParameter("error"))
        }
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
