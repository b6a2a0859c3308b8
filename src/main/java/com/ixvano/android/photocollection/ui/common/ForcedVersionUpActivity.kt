/*
 * Shows a full-screen Compose layout with a centered title, a card that fills the leftover height
 * and a fixed-height button, and can open a web page in an external browser. It also sets the
 * shared AppState.currentActivity field to itself on start and resume, and clears it on destroy
 * only while it is still the stored value. Each onStart also runs
 * BaseActivityHelper.checkAppStatus and records the screen id "CMN_S01", both keyed by this
 * class's simple name.
 */
package com.ixvano.android.photocollection.ui.common

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixvano.ActivityAction
import com.ixvano.AlertMessage
import com.ixvano.AppButton
import com.ixvano.AppState
import com.ixvano.BackHandlerCallback
import com.ixvano.BaseActivity
import com.ixvano.ClickHandler
import com.ixvano.ComposeHost
import com.ixvano.ErrorType
import com.ixvano.ForcedVersionUpContent
import com.ixvano.ForcedVersionUpScreen
import com.ixvano.ResourceText
import com.ixvano.ScreenHandler
import com.ixvano.ScreenKey
import com.ixvano.android.photocollection.R
import com.ixvano.android.photocollection.ui.base.BaseActivityHelper

class ForcedVersionUpActivity: BaseActivity(), ComposeHost {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI comes from Content(), so any change to what is drawn goes through
        // ForcedVersionUpScreen.
        setContent { Content() }
        val onBackPressed = ClickHandler(ScreenKey("CMN_S01"), ActivityAction(this, 0))
        // Registering with this activity as the lifecycle owner lets the dispatcher drop the
        // callback once the activity is destroyed. Back presses then go to the ClickHandler, not
        // the default finish.
        onBackPressedDispatcher.addCallback(this, BackHandlerCallback(onBackPressed, 0))
    }

    @Composable
    fun UpdateContent(innerPadding: PaddingValues) {
        val configuration = LocalConfiguration.current
        // Reading LocalConfiguration inside composition means a rotation recomposes this block and
        // updates the button padding.
        val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
        ) {
            ResourceText(
                R.string.CMN_S01_1,
                modifier = Modifier.padding(horizontal = 40.dp, vertical = 20.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.h1,
            )
            // weight(1f) gives the card all height left after the title and button, so the button
            // stays at the bottom on any screen size.
            Card(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .fillMaxWidth()
                    .weight(1f),
                shape = RoundedCornerShape(6.dp),
                backgroundColor = MaterialTheme.colors.primary,
                content = ForcedVersionUpContent.cardContent
            )
            // remember keeps one ClickHandler across recompositions, so AppButton does not get a
            // new handler on every redraw.
            val onUpdateClick = remember {
                ClickHandler(ScreenKey("CMN_S01"), ActivityAction(this@ForcedVersionUpActivity, 2))
            }
            AppButton(
                onClick = onUpdateClick,
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = MaterialTheme.colors.primary,
                    contentColor = Color.Black
                ),
                modifier = Modifier
                    .padding(
                        horizontal = 37.dp,
                        vertical = if (isLandscape) 13.dp else 26.dp // 横向き13dp＆縦向き26dp
                    )
                    .fillMaxWidth()
                    .height(40.dp), //高さ40dp固定
                content = ForcedVersionUpContent.buttonContent
            )
        }
    }

    /**
     * ブラウザでアプリダウンロードページを開く
     */
    fun openAppUpdatePage() {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // NEW_TASK starts the browser in its own task rather than on top of this
                // activity's stack.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                data = Uri.parse("https://photos.example/app/cloud/app_update.php")
                // With this package name as the application id, a browser can reuse the same tab
                // when this app opens the page again.
                putExtra(Browser.EXTRA_APPLICATION_ID, packageName)
            }
            startActivity(intent)
        } catch (e: Exception) {
            AlertMessage(ErrorType.OPEN_BROWSER).show()
        }
    }

    @Composable
    override fun Content() {
        // Passes this activity to the screen composable, which gets the activity's own functions
        // through it.
        ForcedVersionUpScreen(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The check stops this activity from clearing a newer activity that has already stored
        // itself.
        if (AppState.currentActivity == this) {
            AppState.currentActivity = null
        }
    }

    override fun onResume() {
        super.onResume()
        // This is set again on resume because another activity may have replaced the value while
        // this one was in the background.
        AppState.currentActivity = this
    }

    override fun onStart() {
        super.onStart()
        // The field is set before checkAppStatus runs, so it already points at this activity
        // during that call.
        AppState.currentActivity = this
        BaseActivityHelper.checkAppStatus(
            this@ForcedVersionUpActivity::class.java.simpleName,
            ScreenHandler(28),
            ScreenHandler(3),
            ScreenHandler(4)
        )
        // Uses the same simple-name key as checkAppStatus above.
        BaseActivityHelper.setScreenId(
            ForcedVersionUpActivity::class.java.simpleName,
            "CMN_S01"
        )
    }
}
