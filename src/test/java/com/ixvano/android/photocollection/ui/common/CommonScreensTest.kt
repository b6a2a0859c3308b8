/*
 * Checks two shared screens, the forced version-up screen and the web view screen, with Compose
 * tests on real activities. Each test launches its activity through ActivityScenario, or through
 * Robolectric for the version check. It then drives the screen by visible text or the back
 * dispatcher and inspects started intents, dialogs and the WebView shadow. One test serves version
 * info from the test cloud as the file server and expects a newer forced version to replace the
 * web screen with the version-up screen.
 */
package com.ixvano.android.photocollection.ui.common

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixvano.WebEndpoint
import com.ixvano.android.photocollection.R
import com.ixvano.testing.AndroidHost
import com.ixvano.testing.TestServers
import com.ixvano.testing.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(AndroidHost::class)
class CommonScreensTest {
    /**
     * An empty compose rule hosts no activity itself, so its finders work on whichever activity
     * the test launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun forcedVersionUpOpensTheUpdatePageInABrowser() {
        ActivityScenario.launch(ForcedVersionUpActivity::class.java).use { it.onActivity { activity ->
            compose.onNodeWithText("Update required").assertExists()
            compose.onNodeWithText("Update").performClick()
            // With a browser available, the update button opens an https page with ACTION_VIEW and
            // shows no alert.
            val browser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertEquals("https", browser.data!!.scheme)
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        } }
    }

    @Test
    fun forcedVersionUpWithoutABrowserShowsTheAlertAndBackLeavesTheApp() {
        ActivityScenario.launch(ForcedVersionUpActivity::class.java).use { it.onActivity { activity ->
            shadowOf(app).checkActivities(true)
            compose.onNodeWithText("Update").performClick()
            val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals(app.getString(R.string.ERROR_OPEN_BROWSER), shadowOf(alert).message)
            shadowOf(app).checkActivities(false)
            // Back on this screen finishes it instead of returning to another screen.
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(activity.isFinishing)
        } }
    }

    @Test
    fun webPageShowsItsTitleAndPageAndGoesBack() {
        // A data: URL keeps the page self-contained, so loading it needs no network.
        val page = "data:text/html,<title>Local</title><p>Hello</p>"
        val intent = Intent(app, WebViewActivity::class.java)
            .putExtra("title_res", R.string.CMN_S02_2_2).putExtra(WebViewActivity.EXTRA_URL, page)
        ActivityScenario.launch<WebViewActivity>(intent).use { it.onActivity { activity ->
            compose.onNodeWithText("Terms of use").assertExists()
            compose.waitUntil { shadowOf(activity.mWebView).lastLoadedUrl == page }

            // With history to go back to, back steps the WebView back once and leaves the screen
            // open; the Back button in the title bar finishes it regardless.
            shadowOf(activity.mWebView).setCanGoBack(true)
            activity.onBackPressedDispatcher.onBackPressed()
            assertEquals(1, shadowOf(activity.mWebView).goBackInvocations)
            assertFalse(activity.isFinishing)

            compose.onNodeWithText("Back").performClick()
            assertTrue(activity.isFinishing)
        } }
    }

    /** The status check of a screen's start, with the file server's version info on the stand-in. */
    @Test
    fun webPageOpensTheForcedVersionUpScreenOnlyWhenTheServerAsksForANewerVersion() {
        WebEndpoint.FILE.set(app, TestServers.cloud.url)
        // Sets the JSON that the test cloud serves as version info. The test expects
        // forced_ver_up_android 1 to leave the app alone and 2 to force an update.
        fun versionInfo(forced: Int) { TestServers.cloud.versionInfo = """{"forced_ver_up_android":"$forced","user_policies_ver_android":1}""" }
        versionInfo(forced = 1)
        val current = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        // The status check runs off the main thread. The sleep gives it time to answer before the
        // looper is idled and the absence of a started activity is asserted.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull("the app's own version stays", shadowOf(current).peekNextStartedActivity())

        versionInfo(forced = 2)
        val outdated = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        // Here the check must lead to a started activity, so the test polls instead of sleeping.
        await("the forced version-up") { shadowOf(outdated).peekNextStartedActivity() != null }
        assertEquals(ForcedVersionUpActivity::class.java.name, shadowOf(outdated).nextStartedActivity.component!!.className)
        assertTrue(outdated.isFinishing)
    }

    @Test
    fun webPageBackOnTheFirstPageClosesTheScreen() {
        // With no URL extra and no history, back closes the screen straight away.
        val intent = Intent(app, WebViewActivity::class.java)
        ActivityScenario.launch<WebViewActivity>(intent).use { it.onActivity { activity ->
            compose.waitForIdle()
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(activity.isFinishing)
        } }
    }
}
