package com.ixvano

import android.net.Uri
import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource as CoilImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options
import okio.buffer
import okio.source

/** An image of this device, by its content Uri (a MediaStore row). */
data class ImageSource(val uri: Uri)

/** Coil fetcher of an [ImageSource]: reads its bytes through the content resolver. */
class ImageSourceFactory : Fetcher.Factory<ImageSource> {
    override fun create(data: ImageSource, options: Options, imageLoader: ImageLoader) = Fetcher {
        val input = options.context.contentResolver.openInputStream(data.uri) ?: error("Cannot open ${data.uri}")
        SourceResult(
            source = CoilImageSource(input.source().buffer(), options.context),
            mimeType = options.context.contentResolver.getType(data.uri),
            dataSource = DataSource.DISK,
        ) as FetchResult
    }
}
