/*
 * Builds Coil painters for camera snapshots: each request adds the camera's content token as an
 * Authorization header when there is one, and shows the placeholder drawable while loading and on
 * error.
 */
package com.brabefen.luna.cameras

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.brabefen.luna.R
import com.brabefen.luna.model.doorbell.Doorbell

/** Loads a camera's latest snapshot; the cloud serves it only with the camera's content token. */
object ThumbnailUtil {

    @Composable
    fun getThumbnailPainter(doorbell: Doorbell): Painter =
        getThumbnailPainter(previewUrl = doorbell.recentImage.url, contentToken = doorbell.contentToken)

    /**
     * A null token sends the request with no Authorization header, and onState reports Coil's
     * loading, success and error states to the caller.
     */
    @Composable
    fun getThumbnailPainter(
        previewUrl: String?,
        contentToken: String?,
        onState: (AsyncImagePainter.State) -> Unit = {}
    ): Painter {
        val request = ImageRequest.Builder(LocalContext.current)
            .data(previewUrl)
            .apply { contentToken?.let { addHeader("Authorization", it) } }
            .placeholder(R.drawable.placeholder)
            .error(R.drawable.placeholder)
            .build()
        // The painter is remembered across recompositions, so a recomposition does not restart the
        // load.
        return rememberAsyncImagePainter(model = request, onState = onState)
    }
}
