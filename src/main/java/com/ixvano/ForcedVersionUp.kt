package com.ixvano

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixvano.android.photocollection.R
import com.ixvano.android.photocollection.ui.common.ForcedVersionUpActivity

/** The forced version-up screen (CMN_S01). */
@Composable
fun ForcedVersionUpScreen(activity: ForcedVersionUpActivity) {
    MaterialTheme {
        Scaffold { padding -> activity.UpdateContent(padding) }
    }
}

object ForcedVersionUpContent {
    /** Why the app must be updated. */
    val cardContent: @Composable () -> Unit = {
        Text(stringResource(R.string.CMN_S01_2), color = Color.White, modifier = Modifier.padding(16.dp))
    }

    val buttonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.CMN_S01_3))
    }
}

/**
 * The forced version-up screen's actions. 0, back: the update cannot be skipped, so the app closes instead of
 * going back. 2: the update page opens in a browser.
 */
class ActivityAction(private val activity: ForcedVersionUpActivity, private val id: Int) : () -> Unit {
    override fun invoke() {
        when (id) {
            0 -> activity.finishAffinity()
            2 -> activity.openAppUpdatePage()
            else -> throw IllegalArgumentException("Unknown action $id")
        }
    }
}

/**
 * App-status callbacks of a screen. 28: a forced version-up found while on the version-up screen (nothing more
 * to do); 3, 15: the status is fine; 4: low memory is shown on the screen in front.
 */
class ScreenHandler(private val id: Int) : () -> Unit {
    override fun invoke() {
        when (id) {
            28, 3, 15 -> Unit
            4 -> AppState.currentActivity?.showLowMemoryDialog()
            else -> throw IllegalArgumentException("Unknown callback $id")
        }
    }
}

/** Leaves this screen for the forced version-up screen, which the user cannot go back from. */
fun Activity.openForcedVersionUpView() {
    startActivity(Intent(this, ForcedVersionUpActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    finish()
}
