package com.ixvano

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import androidx.activity.OnBackPressedCallback
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.ixvano.android.photocollection.R

@Composable
fun ResourceText(id: Int, modifier: Modifier = Modifier, textAlign: TextAlign? = null, style: TextStyle = TextStyle.Default) {
    Text(stringResource(id), modifier = modifier, textAlign = textAlign, style = style)
}

@Composable
fun AppButton(onClick: () -> Unit, colors: ButtonColors = ButtonDefaults.buttonColors(), modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Button(onClick = onClick, colors = colors, modifier = modifier, content = content)
}

/** A title bar with a back button. */
@Composable
fun AppBar(title: String, titleStyle: TextStyle, onNavigationClick: () -> Unit) {
    TopAppBar(
        title = { Text(title, style = titleStyle) },
        navigationIcon = {
            IconButton(onClick = onNavigationClick) { Text(stringResource(R.string.CMN_BACK)) }
        }
    )
}

/** A font size that does not follow the user's font scale. */
fun fixedFontSize(size: Int, density: Density): TextUnit = (size / density.fontScale).sp

/** Identifies a screen in click logs. */
data class ScreenKey(val id: String)

/** A click on a screen: logged with the screen's key, then handled by [action]. */
class ClickHandler(private val key: ScreenKey, private val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        AppLogger.log("click ${key.id}")
        action()
    }
}

/** Routes the system back press to a click handler. */
class BackHandlerCallback(private val handler: () -> Unit, @JvmField val id: Int) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = handler()
}

/** The errors that an alert tells the user of. */
enum class ErrorType(val messageRes: Int) {
    OPEN_BROWSER(R.string.ERROR_OPEN_BROWSER),
}

/** An alert about [type] on the activity in front. */
class AlertMessage(private val type: ErrorType) {
    fun show() {
        val activity = AppState.currentActivity ?: return
        AlertDialog.Builder(activity).setMessage(type.messageRes).setPositiveButton(R.string.CMN_OK, null).show()
    }
}

/** Tells the user that the device is low on memory. */
fun Activity.showLowMemoryDialog() {
    AlertDialog.Builder(this).setMessage(R.string.LOW_MEMORY_MESSAGE).setPositiveButton(R.string.CMN_OK, null).show()
}

/** Whether the system reports low memory now. */
fun isLowMemory(activity: Activity): Boolean =
    ActivityManager.MemoryInfo().also { activity.getSystemService(ActivityManager::class.java)!!.getMemoryInfo(it) }.lowMemory
