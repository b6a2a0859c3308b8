package com.ixvano

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The base of the app's screens. A screen that has a view model gets its Compose content from it: the base sets
 * the content, wrapped by [renderContent], with the navigator that [createNavigator] makes.
 */
open class BaseActivity : ComponentActivity() {
    val screenCallbacks = ScreenCallbacks()

    open fun getViewModel(): ScreenViewModel? = null

    open fun createNavigator(nav: NavigationController, coroutine: CoroutineScope): ScreenNavigator? = null

    @Composable
    open fun renderContent(content: @Composable () -> Unit) {
        ComposeBridge.render(content)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (this is ScreenView && shouldFinish()) return
        val viewModel = getViewModel() ?: return
        setContent {
            val scope = rememberCoroutineScope()
            val navigator = remember { createNavigator(NavigationController(this), scope) }
            renderContent { viewModel.Screen(navigator) }
        }
    }
}

/** Callbacks that a screen's dialogs call back into. */
class ScreenCallbacks {
    @JvmField
    var onLoginError: LayoutNodeFactory? = null
}

/** A dialog button's action: takes the button's index. */
fun interface LayoutNodeFactory {
    fun onClick(button: Int)
}

/** The state of a screen and the composable that shows it. */
abstract class ScreenViewModel : ViewModel() {
    @Composable
    abstract fun Screen(navigator: ScreenNavigator?)
}

/** A screen's moves to other screens. */
interface ScreenNavigator

/** Moves between the app's activities. */
class NavigationController(@JvmField val activity: ComponentActivity)

/** A screen that may have to close as soon as it is created. */
interface ScreenView {
    fun shouldFinish(): Boolean = shouldFinishActivity(this as Activity)
}

/** The activity closes at once when it is already finishing. */
fun shouldFinishActivity(activity: Activity): Boolean = activity.isFinishing

/** An activity whose screen is one composable. */
interface ComposeHost {
    @Composable
    fun Content()
}

/** The app's screen state: the activity in front. */
object AppState {
    @JvmStatic
    var currentActivity: Activity? = null
}
