package com.brabefen.luna.cameras.livestream.view

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Darkens the video towards the bottom, so the call controls stay readable over bright frames. */
internal val buttonBackdropGradient = Brush.verticalGradient(
    listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f))
)
