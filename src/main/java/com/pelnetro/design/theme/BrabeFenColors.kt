package com.pelnetro.design.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

/**
 * BrabeFen Colors
 */
@Stable
data class BrabeFenColors(
    val backgroundPrimary: Color,
    val backgroundDisabled: Color,
    val backgroundSecondary: Color,
    val backgroundTertiary: Color,
    val backgroundOverlay: Color,
    val backgroundNegative: Color,
    val backgroundWarning: Color,
    val backgroundPositive: Color,
    val backgroundAccent: Color,
    val backgroundLightNegative: Color,
    val backgroundLightWarning: Color,
    val backgroundLightPositive: Color,
    val backgroundLightAccent: Color,
    val backgroundInversePrimary: Color,
    val backgroundInverseSecondary: Color,
    val contentPrimary: Color,
    val contentSecondary: Color,
    val contentTertiary: Color,
    val contentDisabled: Color,
    val contentNegative: Color,
    val contentWarning: Color,
    val contentPositive: Color,
    val contentAccent: Color,
    val contentInversePrimary: Color,
    val contentInverseSecondary: Color,
    val contentInverseTertiary: Color,
    val contentInverseDisabled: Color,
    val borderSelected: Color,
    val borderDivider: Color,
    val borderInverseSelected: Color,
    val borderInverseDivider: Color,
    val dialogPrimary: Color,
    val dialogSecondary: Color,
    val materialColors: ColorScheme,
    val buttonColors: BrabeFenButtonColors
) {

    /**
     * These getters sit in the class body, so they stay out of equals, hashCode, toString and
     * copy. They read materialColors on each access, so copy(materialColors = ...) changes all of
     * them, and none can be set on its own.
     */
    val primary: Color get() = materialColors.primary
    val onPrimary: Color get() = materialColors.onPrimary
    val secondary: Color get() = materialColors.secondary
    val onSecondary: Color get() = materialColors.onSecondary
    val error: Color get() = materialColors.error
    val onError: Color get() = materialColors.onError
    /**
     * background comes from materialColors, not backgroundPrimary, so the two can differ.
     */
    val background: Color get() = materialColors.background
    val onBackground: Color get() = materialColors.onBackground
    val surface: Color get() = materialColors.surface
    val onSurface: Color get() = materialColors.onSurface
    val surfaceContainerHighest: Color get() = materialColors.surfaceContainerHighest

}
