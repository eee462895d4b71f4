/*
 * Shows a full white flash that fades to clear over 300 ms, then reports through the callback. The
 * remembered Animatable holds the opacity, and the one-time effect drives it.
 */
package com.brabefen.luna.cameras.livestream.view

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color

/** A white flash over the video when a picture of it was taken; [onSnapshotBitmap] runs once it has faded. */
@Composable
fun SnapshotOverlay(
    modifier: Modifier = Modifier,
    onSnapshotBitmap: () -> Unit,
) {
    val flash = remember { Animatable(1f) }
    LaunchedEffect(Unit) {
        // animateTo suspends until the fade ends. If the overlay leaves composition first, the
        // effect is cancelled and the callback below is never reached.
        flash.animateTo(0f, animationSpec = tween(durationMillis = 300))
        onSnapshotBitmap()
    }
    // Reading flash.value in alpha recomposes the box on every frame of the fade.
    Box(
        modifier = modifier
            .fillMaxSize()
            .alpha(flash.value)
            .background(Color.White)
    )
}
