/*
 * The settings screen. SettingStore holds each auto-upload setting and the notification switch as
 * Compose state, read from AutoUploadSettings and the app's preferences when the store is made,
 * and draws them as switches and radio choices. Each auto-upload change is written straight
 * through to AutoUploadSettings. The notification switch goes through SettingNavigator instead: on
 * Android 13 and later without the permission, it launches the system permission request, and
 * CallbackLambda later stores whether the permission was granted. LazyViewModelFactory picks a
 * view model by id and gets it from ViewModelProvider, so the activity keeps one instance.
 */
package com.ixvano

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.ixvano.android.photocollection.R
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.setting.AutoUploadSettings
import com.ixvano.android.photocollection.ui.setting.SettingActivity

/** The settings screen's state: the auto-upload settings, and whether the app may notify. */
class SettingStore : ScreenViewModel() {
    /**
     * A getter, so each read fetches the application's settings preferences again instead of
     * keeping the instance from construction.
     */
    private val preferences get() = PhotoCloudApplication.instance.settings.preferences

    /**
     * Each state takes its starting value once, when the store is constructed.
     */
    val enabled = mutableStateOf(AutoUploadSettings.isEnabled())
    val networkType = mutableStateOf(AutoUploadSettings.getNetworkType())
    val fileRange = mutableStateOf(AutoUploadSettings.getFileRange())
    val fileCategory = mutableStateOf(AutoUploadSettings.getFileCategory())
    val timing = mutableStateOf(AutoUploadSettings.getTiming())
    /**
     * Falls back to false when the key has never been saved.
     */
    val notifications = mutableStateOf(preferences.getBoolean("notifications", false))

    /**
     * Called from the navigator when no permission request is needed, and from the permission
     * result. The state changes first so the switch redraws, then apply() saves the flag without
     * blocking.
     */
    fun setNotifications(on: Boolean) {
        notifications.value = on
        preferences.edit().putBoolean("notifications", on).apply()
    }

    @Composable
    override fun Screen(navigator: ScreenNavigator?) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(stringResource(R.string.SETTING_TITLE), style = MaterialTheme.typography.h5)
            // Auto-upload switches update their state inside SwitchRow, then hand the new value to
            // AutoUploadSettings.
            SwitchRow(R.string.SETTING_AUTO_UPLOAD, enabled) { AutoUploadSettings.setEnabled(it) }
            // Each labels list must match its enum's constants in number and order, because Choice
            // picks a label by the constant's index; the network enum's second constant, for
            // example, shows SETTING_NETWORK_WIFI.
            Choice(R.string.SETTING_NETWORK, networkType, listOf(R.string.SETTING_NETWORK_ALL, R.string.SETTING_NETWORK_WIFI)) { AutoUploadSettings.setNetworkType(it) }
            Choice(R.string.SETTING_RANGE, fileRange, listOf(R.string.SETTING_RANGE_ALL, R.string.SETTING_RANGE_SINCE_NOW)) { AutoUploadSettings.setFileRange(it) }
            Choice(R.string.SETTING_CATEGORY, fileCategory, listOf(R.string.SETTING_CATEGORY_PHOTO_AND_MOVIE, R.string.SETTING_CATEGORY_ONLY_PHOTO)) { AutoUploadSettings.setFileCategory(it) }
            Choice(R.string.SETTING_TIMING, timing, listOf(R.string.SETTING_TIMING_ONLY_CHARGING, R.string.SETTING_TIMING_ANYTIME)) { AutoUploadSettings.setTiming(it) }
            // With save = false a tap leaves the switch as it is. The state moves only when
            // SettingStore.setNotifications runs, so the switch stays off while a permission
            // request is pending. The navigator must be a SettingNavigator, or the cast throws.
            SwitchRow(R.string.SETTING_NOTIFICATIONS, notifications, save = false) { (navigator as SettingNavigator).setNotifications(it) }
        }
    }

    @Composable
    private fun SwitchRow(label: Int, state: MutableState<Boolean>, save: Boolean = true, onChange: (Boolean) -> Unit) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(label), Modifier.weight(1f))
            // With save false the tap only reports the new value, and the caller decides whether
            // the state follows it.
            Switch(checked = state.value, onCheckedChange = { if (save) state.value = it; onChange(it) })
        }
    }

    /** One of an enum's values, each with its label, in the enum's order. */
    @Composable
    private fun <E : Enum<E>> Choice(label: Int, state: MutableState<E>, labels: List<Int>, onChange: (E) -> Unit) {
        Text(stringResource(label), Modifier.padding(top = 12.dp), style = MaterialTheme.typography.subtitle1)
        // The constants come from the current value's enum class, so the list always holds that
        // value. A labels list shorter than the constants makes labels[i] throw.
        state.value.declaringJavaClass.enumConstants!!.forEachIndexed { i, value ->
            val select = { state.value = value; onChange(value) }
            // The row and its radio button share one select action: set the state, then report the
            // value.
            Row(Modifier.fillMaxWidth().selectable(selected = state.value == value, onClick = select), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = state.value == value, onClick = select)
                Text(stringResource(labels[i]))
            }
        }
    }
}

/** The settings screen's moves: turning notifications on asks for the permission first where it is needed. */
class SettingNavigator(private val activity: SettingActivity, private val nav: NavigationController) : ScreenNavigator {
    fun setNotifications(on: Boolean) {
        // The cast fails if the activity's view model is not the settings store.
        val store = activity.getViewModel() as SettingStore
        // Only turning notifications on can need the permission. Turning them off, running below
        // Android 13, or already holding the grant saves the value at once.
        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PhotoCloudApplication.instance.hasNotificationPermission()) {
            // Nothing is saved on this path, so the switch keeps its old value until the
            // permission answer sets it.
            activity.permissionLauncher.launch(
                Intent(RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
                    .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            )
        } else {
            store.setNotifications(on)
        }
    }
}

/** Answers to the settings screen's requests. 4: the notification permission; notifications are on only when it was granted. */
class CallbackLambda(private val activity: SettingActivity, private val id: Int) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        when (id) {
            // Only the first grant result is checked, since one permission is requested. A missing
            // intent or an empty array gives null, which is not PERMISSION_GRANTED, so
            // notifications end up off.
            4 -> (activity.getViewModel() as SettingStore).setNotifications(
                result.data?.getIntArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS)?.firstOrNull() == PackageManager.PERMISSION_GRANTED
            )
            else -> throw IllegalArgumentException("Unknown callback $id")
        }
    }
}

/** A screen's view model, made once for the activity. 7: the login screen's; 29: the settings screen's store. */
class LazyViewModelFactory(private val activity: BaseActivity, private val id: Int) : () -> ScreenViewModel {
    /**
     * A ViewModelProvider on the activity returns the same instance for that activity on each
     * call, so repeated invokes share it. Any other id throws.
     */
    override fun invoke(): ScreenViewModel = when (id) {
        7 -> ViewModelProvider(activity)[AuthViewModel::class.java]
        29 -> ViewModelProvider(activity)[SettingStore::class.java]
        else -> throw IllegalArgumentException("Unknown view model $id")
    }
}
