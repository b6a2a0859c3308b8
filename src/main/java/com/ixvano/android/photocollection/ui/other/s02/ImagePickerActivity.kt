/*
 * Lets the user pick one image from a thumbnail grid and returns its URI to the caller as the
 * activity result. onCreate reads media access and sets the Compose content to RouteScreen.
 * RouteScreen finishes with a toast on a settings error, starts login when media access is
 * missing, finishes when not logged in, and otherwise shows ScaffoldContent. ThumbnailGrid turns
 * the view model's items into grid sources and passes the tapped thumbnail's URI to returnResult.
 * Lifecycle callbacks register this activity in RequestCode and AppState, and onDestroy clears
 * those only if they still point here.
 */
package com.ixvano.android.photocollection.ui.other.s02

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.addCallback
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixvano.ActivityUtils
import com.ixvano.AppState
import com.ixvano.AuthSession
import com.ixvano.BaseActivity
import com.ixvano.ComposeActivityHost
import com.ixvano.ComposeBridge
import com.ixvano.ComposeHost
import com.ixvano.ComposeSetup
import com.ixvano.ImagePickerState
import com.ixvano.ImagePickerViewModel
import com.ixvano.ImagePickerViewModelFactory
import com.ixvano.NoImagesMessage
import com.ixvano.RequestCode
import com.ixvano.SessionViewModel
import com.ixvano.ThumbnailGridEffects
import com.ixvano.ThumbnailGridSource
import com.ixvano.ThumbnailGridView
import com.ixvano.android.photocollection.R
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.ui.base.BaseActivityHelper
import com.ixvano.openForcedVersionUpView
import com.ixvano.showLowMemoryDialog

class ImagePickerActivity : BaseActivity(), ComposeHost, ComposeActivityHost {
    /** Whether the app has media access: read at the start, and again when the user answers the request for it. */
    private var mediaAccess by mutableStateOf(false)

    override fun showMessage(messageResId: Int, duration: Int, onDismiss: (() -> Unit)?) {
        ActivityUtils.showMessage(messageResId, duration, onDismiss)
    }

    @Composable
    override fun Content() {
        ComposeBridge.ActivityContent(this@ImagePickerActivity)
    }

    @Composable
    fun RouteScreen() {
        val app = application as PhotoCloudApplication

        // A settings error is checked before media access and login. Each branch uses a
        // LaunchedEffect keyed on Unit, so its action runs once while that branch stays composed.
        if (app.getSettings().hasError()) {
            LaunchedEffect(Unit) { finishWithResult(R.string.ET0001_MESSAGE) }
        } else if (!mediaAccess) {
            // mediaAccess is snapshot state, so when onRequestPermissionsResult sets it to true
            // this composable recomposes into the login check and the grid.
            LaunchedEffect(Unit) {
                AuthSession.startLogin(this@ImagePickerActivity)
            }
        } else {
            val isLoggedIn = AuthSession.isLoggedIn()
            if (!isLoggedIn) {
                // Run as an effect, so a recomposition before the screen is gone does not repeat it.
                LaunchedEffect(Unit) { finishWithResult(R.string.ET0001_MESSAGE) }
                return
            }
            ScaffoldContent()
        }
    }

    @Composable
    fun ScaffoldContent() {
        val app = application as PhotoCloudApplication

        // The view model is scoped to this activity, so recomposition reuses the same instance;
        // the factory is given the launching intent and the app repository.
        val viewModel: ImagePickerViewModel = viewModel(
            viewModelStoreOwner = this,
            factory = ImagePickerViewModelFactory(intent, app.getRepository()),
            extras = defaultViewModelCreationExtras
        )

        // An Unknown state ends the picker with RESULT_CANCELED and no toast, and nothing else is
        // composed.
        if (viewModel.state is ImagePickerState.Unknown) {
            finishWithResult(null)
            return
        }

        ThumbnailGridEffects()

        Scaffold(
            topBar = { TopBar() },
            content = {
                ThumbnailGrid(viewModel)
            }
        )

        // ComposeSetup.run is launched once, after the scaffold is first composed.
        LaunchedEffect(Unit) {
            ComposeSetup.run(this@ImagePickerActivity)
        }
    }

    @Composable
    fun ThumbnailGrid(viewModel: ImagePickerViewModel) {
        val configuration = LocalConfiguration.current
        val orientation = configuration.orientation
        // Re-map the items whenever the screen orientation changes
        val sources = remember(orientation) {
            viewModel.items.map { items -> ThumbnailGridSource.build(items, orientation) }
        }
        val itemsList by sources.observeAsState()

        // The value is null until the mapped LiveData first emits, and nothing is drawn until
        // then.
        if (itemsList == null) return

        if (itemsList!!.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                NoImagesMessage()
            }
        } else {
            // Every source is cast to IThumbnails and flattened into one list, so the grid's click
            // index maps straight onto it. For example, sources holding 3 and 2 thumbnails give 5
            // entries, and index 4 is the second thumbnail of the second source.
            val thumbnails = remember(itemsList) {
                itemsList!!.flatMap { (it as ThumbnailGridSource.IThumbnails).thumbnails }
            }
            ThumbnailGridView(itemsList!!) { index: Int ->
                returnResult(thumbnails[index].uri)
            }
        }
    }

    @Composable
    fun TopBar() {
        TopAppBar(
            backgroundColor = MaterialTheme.colors.surface,
            contentPadding = PaddingValues(
                start = 15.dp, top = 0.dp, end = 0.dp, bottom = 0.dp,
            ),
        ) {
        }
    }

    /**
     * Shared exit for back press, errors and the Unknown state: it shows an optional toast, then
     * sets RESULT_CANCELED and finishes.
     */
    fun finishWithResult(messageResId: Int?) {
        if(messageResId!=null){
            ActivityUtils.showToast(this, messageResId, 0);
        }
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    fun returnResult(result: Uri) {
        // The chosen URI travels as the intent data, and FLAG_GRANT_READ_URI_PERMISSION lets the
        // caller read it.
        val intent = Intent().setData(result)
        setResult(Activity.RESULT_OK, intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        try {
            finish()
        } catch (exception: Exception) {
            exception.localizedMessage
            showMessage(R.string.CMN_TOAST18, 0, null)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The activity is registered as the foreground activity before any content is set.
        RequestCode.foregroundActivity = this
        ComposeBridge.prepare(this@ImagePickerActivity)
        mediaAccess = (application as PhotoCloudApplication).hasMediaAccess()
        // Back press goes through finishWithResult, so the caller always gets RESULT_CANCELED for
        // it.
        onBackPressedDispatcher.addCallback {
            finishWithResult(null)
        }
        ComposeSetup.setContent(this@ImagePickerActivity, content= {
            RouteScreen()
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a result for REQUEST_MEDIA_ACCESS re-reads access; other request codes leave
        // mediaAccess unchanged.
        if (requestCode == AuthSession.REQUEST_MEDIA_ACCESS) mediaAccess = (application as PhotoCloudApplication).hasMediaAccess()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The references are cleared only if they still point at this instance, so a newer
        // activity that has already registered keeps its entry.
        if (RequestCode.foregroundActivity == this) RequestCode.foregroundActivity = null
        if (AppState.currentActivity == this) AppState.currentActivity = null
        // Releases the SessionViewModel held in this activity's ViewModel store.
        ViewModelProvider(this@ImagePickerActivity).get(SessionViewModel::class).release()
    }

    override fun onResume() {
        super.onResume()

        AppState.currentActivity = this
    }

    override fun onStart() {
        super.onStart()
        // Registration is repeated on every start, so returning to this activity makes it current
        // again. Logout finishes it, and a forced version-up request opens the version-up view.
        RequestCode.foregroundActivity = this

        AppState.currentActivity = this
        RequestCode.onLogout = { finish() }
        RequestCode.onForceVersionUp = this::openForcedVersionUpView
        // Passes the screen name, the version-up and low-memory handlers, and an empty callback as
        // the second action.
        BaseActivityHelper.checkAppStatus(
            "ImagePickerActivity",
            this::openForcedVersionUpView,
            { },
            this::showLowMemoryDialog
        )

        // Logs this screen under the name and id given here.
        BaseActivityHelper.logScreen("ImagePickerActivity", "OTHR_S02")
    }
}
