package com.ixvano.android.photocollection

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixvano.WebEndpoint
import com.ixvano.android.openidconnectsdk.auth.AuthorizationActivity
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter
import com.ixvano.android.photocollection.ui.auth.AuthActivity
import com.ixvano.stubs.AplServer
import com.ixvano.stubs.CloudServer
import com.ixvano.stubs.OidcProviderServer
import com.ixvano.testing.AndroidHost
import com.ixvano.testing.Browser
import com.ixvano.testing.TestPki
import com.ixvano.testing.clickText
import com.ixvano.testing.screenText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts the app under Robolectric, the Android host here (the README's start command): the Application from the
 * manifest, with the stand-in servers on 127.0.0.1, then the launcher activity or the one named by -Dactivity,
 * and prints what its screen shows. With -Daccount=<name> on the login screen, it taps "Sign in" and plays the
 * browser on the OpenID provider stand-in, which knows the account "alice", then prints the screen that follows.
 * With -DforcedVersionUp=<code>, the file server's version info asks for that version code; a screen that the started
 * one opens on its own is printed too.
 */
@RunWith(AndroidHost::class)
class StartApp {
    private val app = ApplicationProvider.getApplicationContext<PhotoCloudApplication>()

    private fun print(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen ${activity.javaClass.simpleName}:")
        screenText(activity.window.decorView).forEach { println("  $it") }
    }

    @Test
    fun start() {
        val apl = AplServer(Newsletter.Service.entries.associate { it.id to it.basicAuthHeader })
        val cloud = CloudServer()
        val provider = OidcProviderServer(TestPki.leaf("127.0.0.1", null).tls(), app.getString(R.string.oidc_client_id),
            app.getString(R.string.oidc_redirect_uri), setOf("alice")) { cloud.signIn(it) }
        try {
            WebEndpoint.APL.set(app, apl.url)
            WebEndpoint.CLOUD.set(app, cloud.url)
            WebEndpoint.FILE.set(app, cloud.url)
            System.getProperty("forcedVersionUp")?.takeIf { it.isNotBlank() }
                ?.let { cloud.versionInfo = """{"forced_ver_up_android":"$it","user_policies_ver_android":0}""" }
            WebEndpoint.OIDC.set(app, provider.url)
            println("Started ${app.javaClass.name} (stand-ins: newsletter ${apl.url}, cloud ${cloud.url}, OpenID provider ${provider.url})")
            val name = System.getProperty("activity")?.takeIf { it.isNotBlank() }
                ?: app.packageManager.getLaunchIntentForPackage(app.packageName)?.component?.className
            if (name == null) {
                println("No launcher activity is declared; name one with -Dactivity=<class>")
                return
            }
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, Intent()).setup().get()
            print(activity)
            val account = System.getProperty("account")?.takeIf { it.isNotBlank() }
            if (activity is AuthActivity && account != null) signIn(activity, account) else printNext(activity)
        } finally {
            provider.close()
            cloud.close()
            apl.close()
        }
    }

    private fun signIn(activity: AuthActivity, account: String) {
        println("Signing in as $account")
        clickText(activity.window.decorView, app.getString(R.string.AUTH_LOGIN))
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val sdk = Robolectric.buildActivity(AuthorizationActivity::class.java, request).setup()
        Browser.redirect(sdk, Browser.signInOnThePage(shadowOf(sdk.get()).nextStartedActivity.data!!, account))
        shadowOf(activity).receiveResult(request, shadowOf(sdk.get()).resultCode, shadowOf(sdk.get()).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        println("Signed in: ${app.isLoggedIn}")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        if (dialog?.isShowing == true) println("Dialog: " + shadowOf(dialog).message) else printNext(activity)
    }

    /** The screen that [activity] opens on its own, such as the forced version-up screen after the status check. */
    private fun printNext(activity: Activity) {
        val end = System.currentTimeMillis() + 1000
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val next = shadowOf(activity).nextStartedActivity ?: return
        if (next.component == null) return println("Asks Android: ${next.action}")
        @Suppress("UNCHECKED_CAST")
        print(Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get())
    }
}
