package com.ixvano.testing

import android.content.Intent
import android.net.Uri
import com.ixvano.android.openidconnectsdk.auth.AuthorizationActivity
import com.ixvano.android.openidconnectsdk.auth.RedirectActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** What a browser does in the sign-in: here the run plays it. */
object Browser {
    /** Opens the provider's sign-in page, types [account] and sends the form; returns where the provider redirects. */
    fun signInOnThePage(page: Uri, account: String): Uri {
        val form = (URL(page.toString()).openConnection() as HttpsURLConnection).run { check(responseCode == 200); inputStream.readBytes().decodeToString() }
        check(form.contains("<form")) { "No sign-in form" }
        val post = URL(page.buildUpon().clearQuery().build().toString()).openConnection() as HttpsURLConnection
        post.instanceFollowRedirects = false
        post.requestMethod = "POST"
        post.doOutput = true
        post.outputStream.write((page.encodedQuery + "&account=" + account).toByteArray())
        check(post.responseCode == 302) { "No redirect: ${post.responseCode}" }
        return Uri.parse(post.getHeaderField("Location"))
    }

    /** Hands the provider's redirect to the app, as the browser would: RedirectActivity passes it to the waiting SDK screen. */
    fun redirect(sdk: ActivityController<AuthorizationActivity>, uri: Uri) {
        sdk.pause().stop()
        val relay = Robolectric.buildActivity(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()
        check(relay.isFinishing)
        sdk.newIntent(shadowOf(relay).nextStartedActivity).restart().start().resume()
    }
}
