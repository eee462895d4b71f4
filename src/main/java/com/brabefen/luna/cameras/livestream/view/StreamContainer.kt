package com.brabefen.luna.cameras.livestream.view

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import com.brabefen.luna.R
import com.brabefen.luna.cameras.livestream.LiveStreamScreenModel
import com.brabefen.luna.cameras.livestream.LiveStreamState
import com.brabefen.luna.ui.main.doorbell.TextureViewRenderer
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner

/**
 * The live video: a [TextureViewRenderer] handed to [onSurfaceAvailable] once, scaled as the model
 * says. Until the stream is connected a spinner or the stream's error covers it, and a touch on it
 * goes to [onEmptyTextureTouched]; a closing call shows its last frame, and an error offers
 * [onGetHelp] when given. Once connected, the first shown frame goes to [onSnapshotAvailable].
 */
@Composable
internal fun StreamContainer(
    modifier: Modifier = Modifier,
    state: LiveStreamState,
    model: LiveStreamScreenModel,
    onSurfaceAvailable: (TextureViewRenderer) -> Unit,
    onBitmapFrame: (Bitmap) -> Unit = {},
    onEmptyTextureTouched: () -> Unit = {},
    onSnapshotAvailable: (Bitmap) -> Unit = onBitmapFrame,
    onGetHelp: (() -> Unit)? = null,
) {
    val renderer = remember { arrayOfNulls<TextureViewRenderer>(1) }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        AndroidView(
            modifier = Modifier.fillMaxSize().testTag("stream_video"),
            factory = { context ->
                TextureViewRenderer(context).also {
                    renderer[0] = it
                    onSurfaceAvailable(it)
                }
            },
            update = { it.scaleType = model.videoScaleType },
        )
        when (state) {
            LiveStreamState.Connected -> LaunchedEffect(state) {
                renderer[0]?.bitmap?.let(onSnapshotAvailable)
            }

            is LiveStreamState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                PelneTroParagraphMediumText(
                    modifier = Modifier.clickable(onClick = onEmptyTextureTouched),
                    text = state.message,
                    color = Color.White,
                )
                onGetHelp?.let {
                    PelneTroParagraphMediumText(
                        modifier = Modifier.clickable(onClick = it).testTag("get_help"),
                        text = stringResource(R.string.get_help),
                        color = Color.White,
                    )
                }
            }

            LiveStreamState.Connecting, LiveStreamState.WakingUp, LiveStreamState.Reconnecting -> PelneTroProgressSpinner(
                modifier = Modifier.clickable(onClick = onEmptyTextureTouched),
                text = stringResource(R.string.connecting),
            )

            // Ending or ended: the screen is closing, nothing covers the last frame.
            else -> Unit
        }
    }
}
