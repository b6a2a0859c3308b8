/*
 * An activity that shows a web page inside a Compose layout, with an app bar whose title comes
 * from the "title_res" intent extra. Both the system back press and the app bar's navigation click
 * go through a ClickHandler keyed to screen "CMN_S02". onCreate stops early when shouldFinish() is
 * true. While the activity is started or resumed, AppState.currentActivity points to it, and
 * onDestroy clears that field only if it still points here.
 */
package com.ixvano.android.photocollection.ui.common

import android.os.Bundle
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import com.ixvano.AppState
import com.ixvano.AndroidViewFactory
import com.ixvano.AppBar
import com.ixvano.BackHandlerCallback
import com.ixvano.BaseActivity
import com.ixvano.ClickCallback
import com.ixvano.ClickHandler
import com.ixvano.ComposeBridge
import com.ixvano.ComposeContentLambda
import com.ixvano.ComposeHost
import com.ixvano.ScreenHandler
import com.ixvano.ScreenKey
import com.ixvano.ScreenView
import com.ixvano.TitleContentLambda
import com.ixvano.UrlLoadCoroutine
import com.ixvano.ViewModelFactory
import com.ixvano.WebViewFactoryLambda
import com.ixvano.fixedFontSize
import com.ixvano.openForcedVersionUpView
import com.ixvano.shouldFinishActivity
import com.ixvano.showLowMemoryDialog
import com.ixvano.android.photocollection.R
import com.ixvano.android.photocollection.ui.base.BaseActivityHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WebViewActivity : BaseActivity(), ScreenView, ComposeHost {
    /**
     * Assigned with = rather than by, so the field holds the Lazy object itself and callers must
     * read .value.
     */
    val viewModel = lazy(ViewModelFactory(14))
	
	/**
	 * Reading this before it is assigned throws UninitializedPropertyAccessException;
	 * onSaveInstanceState reads it.
	 */
	lateinit var mWebView: WebView
	lateinit var containerView: FrameLayout
    
    override fun shouldFinish(): Boolean = shouldFinishActivity(this)
    
    @Composable
    override fun Content() {
		ComposeBridge.HostContent(this)
	}
    
    override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
        // When this returns early, no content is set and no back callback is registered.
        if (shouldFinish()) return
		
		setContent(content = ComposeContentLambda(this, savedInstanceState, 1))
		
		// Setup back press callback using ClickHandler
		val backHandler = ClickHandler(key = ScreenKey("CMN_S02"), action = ClickCallback(this, 0))
		
		// Registered with this activity as lifecycle owner, so the callback is active only while
		// the activity is at least started.
		onBackPressedDispatcher.addCallback(this, BackHandlerCallback(backHandler, 2))
	}
    
    @Composable
	fun WebViewContent(paddingValues: PaddingValues, savedInstanceState: Bundle?) {
		Box(modifier = Modifier.padding(paddingValues).fillMaxSize(), contentAlignment = Alignment.TopStart) {
			// Compose calls factory once to create the view and calls update again on
			// recompositions.
			AndroidView(
				factory = WebViewFactoryLambda(this@WebViewActivity, 2),
				update = AndroidViewFactory(26, this@WebViewActivity, savedInstanceState)
			)
		}
	}
	
	@Composable
	fun TitleBar() {
		// -1 means no title was passed, so the app bar shows an empty string.
		val titleRes = intent.getIntExtra("title_res", -1)
		val title = if (titleRes != -1) stringResource(titleRes) else ""
        // remember keeps one ClickHandler across recompositions instead of building a new one each
        // time.
        val clickAction = remember { ClickHandler(key = ScreenKey("CMN_S02"), action = ClickCallback(this, 1)) }
		// This title is drawn at a fixed 14 size
		AppBar(title = title, titleStyle = MaterialTheme.typography.h1.let { if (titleRes == R.string.CMN_S02_2_2) it.copy(fontSize = fixedFontSize(14, LocalDensity.current)) else it }, onNavigationClick = TitleContentLambda(clickAction, 20))
	}

    /**
     * lifecycleScope cancels this load if the activity is destroyed before it finishes.
     */
    fun loadUrl(url: String) { lifecycleScope.launch(Dispatchers.Main, block = UrlLoadCoroutine(url, this@WebViewActivity)) }
	override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); mWebView.saveState(outState) }
    override fun onStart() {
        super.onStart()
        AppState.currentActivity = this
        
        BaseActivityHelper.checkAppStatus(
			this@WebViewActivity::class.java.simpleName,
			this::openForcedVersionUpView,
			ScreenHandler(15),
			this::showLowMemoryDialog
		)
		
        BaseActivityHelper.logScreen("WebViewActivity", "CMN_S02")
    }
	
	/**
	 * The check stops this activity from clearing the field after another activity has replaced
	 * it.
	 */
	override fun onDestroy() { super.onDestroy(); if (AppState.currentActivity == this) AppState.currentActivity = null }
	/**
	 * The field is set on resume as well as on start, so it points here again whenever this
	 * activity returns to the foreground.
	 */
	override fun onResume() { super.onResume(); AppState.currentActivity = this }

	companion object {
		/** The page's address; a caller passes it as it passes "title_res". */
		const val EXTRA_URL = "url"
	}
}
