/*
 * Maps a ButtonType to the layout values a button needs: minimum height, icon size, text style and
 * content padding, plus whether it is a trailing variant. The shared dp constants feed a single
 * when in applyType, which the constructor runs so the lateinit fields are set before any read.
 */
package com.pelnetro.design.composables.button

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelnetro.design.theme.FontStyles

val smallMinHeight = 36.dp
val smallIconSize = 20.dp

val mediumMinHeight = 48.dp
val roundMinHeight = 64.dp
val roundIconSize = 32.dp
val mediumIconSize = 24.dp

val iconPadding = 12.dp

val horizontalPadding = 16.dp
val verticalPadding = 8.dp

internal class ButtonProperty(val type: ButtonType) {
    val isTrailing: Boolean = when (type) {
        ButtonType.SMALL_TRAILING -> {
            true
        }
        ButtonType.MEDIUM_TRAILING -> {
            true
        }
        else -> {
            false
        }
    }

    /**
     * Gives 16dp horizontal and 8dp vertical padding, which every type except ICON uses.
     */
    val basePadding = PaddingValues(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

    /**
     * Every branch of applyType assigns this, so it is set once init finishes; reading it earlier
     * throws.
     */
    lateinit var textStyle: TextStyle

    lateinit var contentPadding: PaddingValues

    var minHeight: Dp = Dp.Unspecified

    var iconSize: Dp = Dp.Unspecified

    /**
     * Must stay below basePadding's initializer, because applyType reads basePadding, which would
     * still be null if init ran first.
     */
    init {
        applyType()
    }

    // Sets sizes, text style and padding for the current button type.
    fun applyType() {
        when (type) {
            ButtonType.MEDIUM, ButtonType.MEDIUM_TRAILING -> {
                minHeight = mediumMinHeight
                textStyle = FontStyles.labelMedium
                iconSize = mediumIconSize
                contentPadding = basePadding
            }
            ButtonType.ICON -> {
                minHeight = mediumMinHeight
                textStyle = FontStyles.labelMedium
                iconSize = mediumIconSize
                // ICON uses 12dp on all four sides instead of basePadding.
                contentPadding = PaddingValues(iconPadding)
            }
            ButtonType.ROUND_BUTTON -> {
                minHeight = roundMinHeight
                textStyle = FontStyles.labelMedium
                contentPadding = basePadding
                iconSize = roundIconSize
            }
            ButtonType.SMALL, ButtonType.SMALL_TRAILING -> {
                minHeight = smallMinHeight
                textStyle = FontStyles.labelSmall
                iconSize = smallIconSize
                contentPadding = basePadding
            }
        }
    }
}
