/*
 * Bundles the app's text styles, including dialog-specific ones, with a Material 3 Typography, so
 * a theme can expose its custom styles and the Material styles together.
 */
package com.pelnetro.design.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle

@Immutable
data class MainTypography(

    val displayLarge: TextStyle,

    val displayMedium: TextStyle,

    val headerLarge: TextStyle,

    val headerMedium: TextStyle,

    val headerSmall: TextStyle,

    val labelLarge: TextStyle,

    val labelMedium: TextStyle,

    val labelSmall: TextStyle,

    val paragraphLarge: TextStyle,

    val paragraphMedium: TextStyle,

    val paragraphSmall: TextStyle,

    val paragraphExtraSmall: TextStyle,

    val dialogHeader: TextStyle,

    val dialogContent: TextStyle,
    val dialogAction: TextStyle,

    val materialTypography: Typography
)
