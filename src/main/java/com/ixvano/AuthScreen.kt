package com.ixvano

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixvano.android.openidconnectsdk.auth.AuthSession as SdkSession
import com.ixvano.android.openidconnectsdk.auth.AuthorizationActivity
import com.ixvano.android.openidconnectsdk.auth.OIDCBaseActivity
import com.ixvano.android.openidconnectsdk.auth.OIDCCheckDAccountIDActivity
import com.ixvano.android.openidconnectsdk.auth.OIDCCheckOpenIDActivity
import com.ixvano.android.openidconnectsdk.auth.OIDCGetAuthTokenActivity
import com.ixvano.android.openidconnectsdk.auth.OIDCGetOneTimeTokenActivity
import com.ixvano.android.photocollection.R
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.notification.memory.MemoriesNotificationWorker
import com.ixvano.android.photocollection.ui.auth.AuthActivity
import com.ixvano.android.photocollection.ui.setting.SettingActivity

/** The login screen: the app's name and the sign-in button. */
class AuthViewModel : ScreenViewModel() {
    @Composable
    override fun Screen(navigator: ScreenNavigator?) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.h4)
            Text(stringResource(R.string.AUTH_MESSAGE), Modifier.padding(vertical = 24.dp))
            Button(onClick = { (navigator as AuthNavigator).startLogin() }) { Text(stringResource(R.string.AUTH_LOGIN)) }
        }
    }
}

/**
 * The login screen's moves: sign-in through the SDK's browser authorization against the app's OpenID provider,
 * and on to the app once signed in. The error dialog's buttons retry (0) or close the screen (1).
 */
class AuthNavigator(private val activity: AuthActivity, private val nav: NavigationController) : ScreenNavigator {
    init {
        activity.screenCallbacks.onLoginError = LayoutNodeFactory { button -> if (button == 0) startLogin() else activity.finish() }
    }

    fun startLogin() {
        val provider = WebEndpoint.OIDC.url()
        activity.loginLauncher.launch(
            Intent(activity, AuthorizationActivity::class.java)
                .putExtra("issuer", provider)
                .putExtra("clientId", activity.getString(R.string.oidc_client_id))
                .putExtra("redirectUri", activity.getString(R.string.oidc_redirect_uri))
                .putExtra("scope", "openid")
                .putExtra("authorizationEndpointUri", provider + "authorize")
                .putExtra("tokenEndpointUri", provider + "token")
                .putExtra("userInfoEndpointUri", provider + "userinfo")
        )
    }

    fun onLoggedIn() {
        activity.startActivity(Intent(activity, SettingActivity::class.java))
        activity.finish()
    }
}

/**
 * The SDK's answer. In the app's login screen, 0: the "result" extra, 0 when the provider handed back an
 * authorization code; the user is then logged in with it, otherwise ED0029 shows the code. In the SDK's OIDC
 * screens, the ID app's answer to their request (onAuthResult): 0 the d-account ID check, 1 the OpenID check,
 * 2 the auth token, 3 the one-time token, each handed to the screen's result.
 */
class AuthResultCallback(private val activity: Activity, private val id: Int) : AuthResultListener.Stub(), ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val activity = activity as AuthActivity
        val code = result.data?.getIntExtra("result", -999) ?: -999
        val response = SdkSession.authorizationResponse
        if (code == 0 && response != null) {
            AppPreferences(activity).userToken.save(response.code)
            (activity.application as PhotoCloudApplication).isLoggedIn = true
            MemoriesNotificationWorker.schedule(activity)
            (activity.createNavigator(NavigationController(activity), AppCoroutineScope) as AuthNavigator).onLoggedIn()
        } else {
            activity.showLoginError(code)
        }
    }

    override fun onAuthResult(resultCode: Int, result: String?, sessionParam: String?) = activity.runOnUiThread {
        val check = result?.toIntOrNull() ?: OIDCBaseActivity.OIDCIDCheckResultCode.NO_CHECK.value
        when (id) {
            0 -> (activity as OIDCCheckDAccountIDActivity).finishWithResult(resultCode, check)
            1 -> (activity as OIDCCheckOpenIDActivity).finishWithResult(resultCode, check)
            2 -> (activity as OIDCGetAuthTokenActivity).finishWithToken(resultCode, result)
            else -> (activity as OIDCGetOneTimeTokenActivity).finishWithOneTimeToken(resultCode, result)
        }
    }

    override fun onIdInduction(resultCode: Int, flag: Int, sessionParam: String?) {}
    override fun onIdResult(resultCode: Int, flag: Int, sessionParam: String?) {}
    override fun onIdEvent(resultCode: Int, flag: Int, sessionParam: String?) {}
    override fun onAuthCallback(resultCode: Int, sessionParam: String?, error: String?) {}
    override fun onSettingsResult(resultCode: Int, sessionParam: String?) {}
}

/** A dialog's text: [messageRes] formatted with [messageArg], and the first button's label. */
class DialogContent(@JvmField val messageRes: Int, @JvmField val messageArg: Int, @JvmField val buttonRes: Int, @JvmField val flags: Int)

/** A dialog button's action: hands its index to the screen's callback. */
class LoginErrorAction(private val button: Int, private val callback: LayoutNodeFactory) : () -> Unit {
    override fun invoke() = callback.onClick(button)
}

/** A message dialog on the activity in front, with the content's button and a close button. */
class MessageDialog(private val content: DialogContent, private val first: () -> Unit, private val second: () -> Unit, @JvmField val flags: Int) {
    fun show() {
        val activity = RequestCode.foregroundActivity ?: return
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(content.messageRes, content.messageArg))
            .setPositiveButton(content.buttonRes) { _, _ -> first() }
            .setNegativeButton(R.string.CMN_CLOSE) { _, _ -> second() }
            .setCancelable(false)
            .show()
    }
}
