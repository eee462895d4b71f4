package com.brabefen.luna.cameras

import androidx.compose.ui.graphics.Color

/**
 * The colours of a zone selector: the fill of selected tiles ([selection]) and of the others ([deselected]), either
 * left unfilled when null, and the grid lines and the border.
 */
class ZoneColors(
    selectedColor: Color? = Color.Black.copy(alpha = 0.5f),
    unselectedColor: Color? = null,
    val gridLines: Color = Color.White,
    val border: Color = Color.White,
) {
    val selection: Color? = selectedColor
    val deselected: Color? = unselectedColor
}
