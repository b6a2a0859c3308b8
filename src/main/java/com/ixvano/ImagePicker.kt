/*
 * Lets the user pick one image from the device. ImagePickerState classes the incoming intent, and
 * only a pick request makes ImagePickerViewModel read the media store on a worker thread through
 * LocalMediaRepository and post the list to its LiveData. ThumbnailGridSource cuts that list into
 * rows by orientation, and ThumbnailGridView draws them, turning a tap back into an index in the
 * flat list. The remaining objects hold the picker's helpers: toasts, releasing the loader cache,
 * setting up the Compose content and reporting the screen drawn.
 */
package com.ixvano

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import coil.imageLoader
import coil.load
import com.ixvano.android.photocollection.R
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.ui.other.s02.ImagePickerActivity
import kotlin.concurrent.thread

/** An image of this device's media store. */
data class LocalImage(val uri: Uri, val name: String)

/** The device's images, newest first, read from the media store. */
class LocalMediaRepository(private val context: Context) {
    fun images(): List<LocalImage> {
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // The loop below reads columns 0 and 1, which are these two in this order. Each row's Uri
        // is the collection Uri with its _ID appended, and a null name becomes an empty one.
        val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME)
        // A null cursor gives an empty list. use closes the cursor, and the sequence stops at the
        // first moveToNext that fails.
        return context.contentResolver.query(collection, columns, null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC")?.use { c ->
            generateSequence { if (c.moveToNext()) LocalImage(ContentUris.withAppendedId(collection, c.getLong(0)), c.getString(1).orEmpty()) else null }.toList()
        }.orEmpty()
    }
}

/** What the picker was asked for: one image ([Pick]), or something it cannot answer ([Unknown]). */
sealed class ImagePickerState {
    object Pick : ImagePickerState()
    object Unknown : ImagePickerState()

    companion object {
        fun of(intent: Intent): ImagePickerState =
            if (intent.action in setOf(Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT) && (intent.type == null || intent.type!!.startsWith("image/"))) Pick
            else Unknown
    }
}

/** The picker's request and the device's images, loaded once in the background. */
class ImagePickerViewModel(intent: Intent, repository: LocalMediaRepository) : ViewModel() {
    val state: ImagePickerState = ImagePickerState.of(intent)
    /**
     * Written from the worker thread, hence postValue. items keeps no value at all when the state
     * is Unknown.
     */
    private val images = MutableLiveData<List<LocalImage>>()
    val items: LiveData<List<LocalImage>> = images

    init {
        if (state == ImagePickerState.Pick) thread { images.postValue(repository.images()) }
    }
}

class ImagePickerViewModelFactory(private val intent: Intent, private val repository: LocalMediaRepository) : ViewModelProvider.Factory {
    /**
     * create ignores modelClass and extras and builds an ImagePickerViewModel every time, so the
     * unchecked cast fails where the result is used if another class is asked for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T = ImagePickerViewModel(intent, repository) as T
}

/** The thumbnails that the picker session loaded; released with the picker. */
class SessionViewModel : ViewModel() {
    fun release() {
        // Clears the app image loader's whole memory cache, whichever screen filled it. Nothing
        // happens when the loader has no memory cache.
        PhotoCloudApplication.instance.imageLoader.memoryCache?.clear()
    }
}

/** The grid's rows: three thumbnails a row upright, five on its side. */
object ThumbnailGridSource {
    interface IThumbnails {
        val thumbnails: List<LocalImage>
    }

    data class Row(override val thumbnails: List<LocalImage>) : IThumbnails

    /**
     * With seven images upright, chunked(3) gives rows of 3, 3 and 1, and on its side chunked(5)
     * gives 5 and 2. Every orientation other than landscape counts as upright.
     */
    fun build(items: List<LocalImage>, orientation: Int): List<Any> =
        items.chunked(if (orientation == Configuration.ORIENTATION_LANDSCAPE) 5 else 3).map { Row(it) }
}

/** The rows of thumbnails; a tap hands back the thumbnail's position in the flat list. */
@Composable
fun ThumbnailGridView(rows: List<Any>, onClick: (Int) -> Unit) {
    // The first row sets the column count, so rows must not be empty: first() throws on an empty
    // list.
    val columns = (rows.first() as ThumbnailGridSource.IThumbnails).thumbnails.size
    LazyColumn {
        // A tap's flat index is the row times the column count plus the position in the row. With
        // three columns, the first image of the third row is 2 * 3 + 0 = 6.
        items(rows.size) { row ->
            Row {
                (rows[row] as ThumbnailGridSource.IThumbnails).thumbnails.forEachIndexed { i, image ->
                    AndroidView(
                        factory = { ImageView(it).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
                        update = { it.load(ImageSource(image.uri), it.context.imageLoader) },
                        modifier = Modifier.weight(1f).aspectRatio(1f).padding(1.dp)
                            .semantics { contentDescription = image.name }
                            .clickable { onClick(row * columns + i) }
                    )
                }
                // A short last row is padded with weighted spacers so its thumbnails keep the
                // others' width. A row of 1 in a grid of 3 gets two spacers.
                repeat(columns - (rows[row] as ThumbnailGridSource.IThumbnails).thumbnails.size) { androidx.compose.foundation.layout.Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** The grid's effects: the screen is logged once it shows. */
@Composable
fun ThumbnailGridEffects() {
    // Keyed on Unit, the effect runs once each time the grid enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { AppLogger.log("thumbnail grid shown") }
}

@Composable
fun NoImagesMessage() {
    Text(stringResource(R.string.OTHR_S02_NO_IMAGES), style = MaterialTheme.typography.body1)
}

/** An activity that shows messages. */
interface ComposeActivityHost {
    fun showMessage(messageResId: Int, duration: Int, onDismiss: (() -> Unit)?)
}

object ActivityUtils {
    @JvmStatic
    fun showToast(context: Context, messageResId: Int, duration: Int) {
        Toast.makeText(context, messageResId, duration).show()
    }

    /** A toast on the app; [onDismiss] runs once it is shown. */
    @JvmStatic
    fun showMessage(messageResId: Int, duration: Int, onDismiss: (() -> Unit)?) {
        // The toast is shown on the application context, so it needs no activity. onDismiss runs
        // right after show() is called, not when the toast goes away.
        showToast(PhotoCloudApplication.instance, messageResId, duration)
        onDismiss?.invoke()
    }
}

object ComposeSetup {
    fun setContent(activity: ImagePickerActivity, content: @Composable () -> Unit) {
        activity.setContent { ComposeBridge.render(content) }
    }

    /** The picker's screen is complete. */
    fun run(activity: Activity) {
        // reportFullyDrawn tells the system the activity's startup is complete, for its
        // launch-time measurement.
        activity.reportFullyDrawn()
    }
}
