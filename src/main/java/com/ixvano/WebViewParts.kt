package com.ixvano

import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import com.ixvano.android.photocollection.ui.common.WebViewActivity
import kotlinx.coroutines.CoroutineScope

/** The web page screen's content: the title bar over the page. */
fun ComposeContentLambda(activity: WebViewActivity, savedInstanceState: Bundle?, id: Int): @Composable () -> Unit = {
    MaterialTheme {
        Scaffold(topBar = { activity.TitleBar() }) { padding -> activity.WebViewContent(padding, savedInstanceState) }
    }
}

/** Makes the page's WebView and hands it to the activity. */
class WebViewFactoryLambda(private val activity: WebViewActivity, @JvmField val id: Int) : (Context) -> WebView {
    override fun invoke(context: Context): WebView = WebView(context).also {
        it.webViewClient = WebViewClient()
        activity.mWebView = it
    }
}

/** Fills the WebView once: with its saved state when the screen is recreated, else with the intent's "url". */
class AndroidViewFactory(@JvmField val id: Int, private val activity: WebViewActivity, private val savedInstanceState: Bundle?) : (WebView) -> Unit {
    override fun invoke(webView: WebView) {
        if (webView.tag != null) return
        webView.tag = true
        if (savedInstanceState?.let { webView.restoreState(it) } == null) {
            activity.intent.getStringExtra(WebViewActivity.EXTRA_URL)?.let { activity.loadUrl(it) }
        }
    }
}

/** The title bar's navigation click. */
class TitleContentLambda(private val onClick: () -> Unit, @JvmField val id: Int) : () -> Unit {
    override fun invoke() = onClick()
}

fun UrlLoadCoroutine(url: String, activity: WebViewActivity): suspend CoroutineScope.() -> Unit = {
    activity.mWebView.loadUrl(url)
}

/** The web page screen's actions. 0, back: the previous page, or the screen closes on the first one. 1, title navigation: the screen closes. */
class ClickCallback(private val activity: WebViewActivity, private val id: Int) : () -> Unit {
    override fun invoke() {
        when (id) {
            0 -> if (activity.mWebView.canGoBack()) activity.mWebView.goBack() else activity.finish()
            1 -> activity.finish()
            else -> throw IllegalArgumentException("Unknown action $id")
        }
    }
}

object ComposeBridge {
    /** A screen's content in the app's theme. */
    @JvmStatic
    @Composable
    fun render(content: @Composable () -> Unit) {
        MaterialTheme { content() }
    }

    @Composable
    fun ActivityContent(activity: com.ixvano.android.photocollection.ui.other.s02.ImagePickerActivity) {
        render { activity.RouteScreen() }
    }

    /** The picker's window lays out inside the system bars. */
    fun prepare(activity: android.app.Activity) {
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(activity.window, true)
    }

    @JvmStatic
    @Composable
    fun HostContent(activity: WebViewActivity) {
        ComposeContentLambda(activity, null, 1)()
    }
}
