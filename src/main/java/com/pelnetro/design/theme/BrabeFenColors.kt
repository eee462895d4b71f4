/*
 * Defines the theme's color palette type, builds its light-mode instances and picks one for a
 * given palette choice. BrabeFenColors holds named slots for backgrounds, content, borders and
 * dialogs, plus a Material ColorScheme and a button color set. Its convenience getters read
 * through to that scheme. The three palette instances share every slot of brabefenLightColors
 * except buttonColors, and each button set is an argument-free copy of buttonLightColors.
 * mainColors maps a ColorPalette, or null, to one of these instances.
 */
package com.pelnetro.design.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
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
     * These getters hold no values of their own and always reflect materialColors, so changing
     * lightScheme changes what they return.
     */
    val primary: Color get() = materialColors.primary
    val onPrimary: Color get() = materialColors.onPrimary
    val secondary: Color get() = materialColors.secondary
    val onSecondary: Color get() = materialColors.onSecondary
    val error: Color get() = materialColors.error
    val onError: Color get() = materialColors.onError
    val background: Color get() = materialColors.background
    val onBackground: Color get() = materialColors.onBackground
    val surface: Color get() = materialColors.surface
    val onSurface: Color get() = materialColors.onSurface
    val surfaceContainerHighest: Color get() = materialColors.surfaceContainerHighest
    /** Text on a card at its normal emphasis. */
    val textOnCardNormal: Color get() = contentSecondary

}

/**
 * Button colors for the default palette, also used as the base that the other two palettes' button
 * sets copy.
 */
val buttonLightColors = BrabeFenButtonColors(
    enabledColor = gray500,
    onEnabledColor = gray350,
    enabledLinkColor = gray10,
    onEnabledLinkColor = white,
    disabledColor = gray50.copy(alpha = 0.4f),
    onDisabledColor = gray50,
    disabledLinkColor = gray75,
    onDisabledLinkColor = gray500,
    warningColor = white,
    warningLinkColor = gray100
)

/**
 * copy() is called with no arguments, so the values match buttonLightColors; passing named
 * arguments here would change only gatemanGlobalLightColors.
 */
val gatemanGlobalButtonLightColors: BrabeFenButtonColors = buttonLightColors.copy()

val yaleChinaButtonLightColors: BrabeFenButtonColors = buttonLightColors.copy()

/**
 * primary and error both use red400 with white on top; any slot not listed keeps the default from
 * lightColorScheme.
 */
private val lightScheme = lightColorScheme(
    primary = red400,
    onPrimary = white,
    secondary = blue300,
    onSecondary = white,
    background = white,
    onBackground = gray500,
    surface = white,
    onSurface = gray500,
    error = red400,
    onError = white,
    surfaceContainerHighest = white
)

/**
 * Default palette. backgroundAccent and contentAccent repeat lightScheme's secondary (blue300),
 * and backgroundNegative and contentNegative repeat its error (red400), so keep these in step when
 * editing either one.
 */
val brabefenLightColors = BrabeFenColors(
    backgroundPrimary = white,
    backgroundDisabled = gray50,
    backgroundSecondary = gray10,
    backgroundTertiary = gray50,
    backgroundOverlay = black50p,
    backgroundNegative = red400,
    backgroundWarning = yellow200,
    backgroundPositive = green400,
    backgroundAccent = blue300,
    backgroundLightNegative = red10,
    backgroundLightWarning = yellow10,
    backgroundLightPositive = green10,
    backgroundLightAccent = blue10,
    backgroundInversePrimary = gray500,
    backgroundInverseSecondary = gray400,
    contentPrimary = gray500,
    contentSecondary = gray300,
    contentTertiary = gray200,
    contentDisabled = gray100,
    contentNegative = red400,
    contentWarning = yellow400,
    contentPositive = green400,
    contentAccent = blue300,
    contentInversePrimary = white,
    contentInverseSecondary = gray50,
    contentInverseTertiary = gray100,
    contentInverseDisabled = gray300,
    borderSelected = gray500,
    borderDivider = gray100,
    borderInverseSelected = white,
    borderInverseDivider = gray350,
    dialogPrimary = white,
    dialogSecondary = gray10,
    materialColors = lightScheme,
    buttonColors = buttonLightColors
)

/**
 * Only buttonColors differs from brabefenLightColors; every other slot is shared.
 */
val gatemanGlobalLightColors = brabefenLightColors.copy(
    buttonColors = gatemanGlobalButtonLightColors
)

/**
 * Same pattern as gatemanGlobalLightColors: all slots except buttonColors come from
 * brabefenLightColors.
 */
val yaleChinaLightColors = brabefenLightColors.copy(
    buttonColors = yaleChinaButtonLightColors
)

/**
 * Returns the same instance as mainColors gives for null or BRABEFEN, and it can be called outside
 * composition.
 */
fun defaultColors() = brabefenLightColors

@Composable
fun mainColors(colorPalette: ColorPalette?, isDarkTheme: Boolean): BrabeFenColors {
    // The when has no else, so it must cover every ColorPalette value to compile, and adding a
    // palette value fails the build until a branch is added here.
    return when (colorPalette) {
        // A null palette falls back to the default palette, so callers without a palette choice
        // still get a full color set.
        ColorPalette.BRABEFEN, null -> brabefenLightColors
        ColorPalette.GATEMAN_GLOBAL -> gatemanGlobalLightColors
        ColorPalette.YALE_CHINA -> yaleChinaLightColors
    }
}
