package com.pelnetro.design.theme

import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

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
 * No fields are overridden, so these buttons currently look identical to buttonLightColors.
 */
val gatemanGlobalButtonLightColors: BrabeFenButtonColors = buttonLightColors.copy()

val yaleChinaButtonLightColors: BrabeFenButtonColors = buttonLightColors.copy()

/**
 * primary and error share red400, so primary actions and error states get the same hue.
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

val brabefenLightColors = BrabeFenColors(
    appIconColor = white,
    textFieldBackgroundColor = gray10,
    selectedTabColor = gray50,
    borderColor = gray100,
    backdropColor = black50p,
    accentColor = red400,
    highlightColor = yellow200,
    onlineColor = green400,
    progressColor = blue300,
    selectedTabTextColor = red10,
    highlightTextColor = yellow10,
    onlineTextColor = green10,
    progressTextColor = blue10,
    textColor01 = gray500,
    textColor02 = gray300,
    textColor03 = gray500,
    textColor04 = gray300,
    textColor05 = gray200,
    textColor06 = gray100,
    textErrorColor = red400,
    textHighlightTextColor = yellow400,
    textOnlineTextColor = green400,
    textProgressTextColor = blue300,
    textLabelTextColor01 = white,
    textLabelTextColor02 = gray200,
    textLabelTextColor03 = gray100,
    textTextLinkColor01 = gray400,
    textTextLinkColor02 = gray500,
    textTextLinkColor03 = gray50,
    textTextLinkColor04 = white,
    textTextLinkDisableColor01 = gray400,
    textTextLinkDisableColor02 = black,
    textTextLinkDisableColor03 = black.copy(alpha = .6f),
    materialColors = lightScheme,
    buttonColors = buttonLightColors
)

/**
 * Only buttonColors differs from brabefenLightColors; every other slot is shared.
 */
val gatemanGlobalLightColors = brabefenLightColors.copy(
    buttonColors = gatemanGlobalButtonLightColors
)

val yaleChinaLightColors = brabefenLightColors.copy(
    buttonColors = yaleChinaButtonLightColors
)

fun defaultColors() = brabefenLightColors

@Composable
fun mainColors(colorPalette: ColorPalette, isDarkTheme: Boolean): BrabeFenColors {
    // The when is exhaustive over ColorPalette, so a new constant will not compile until it gets a
    // branch here.
    return when (colorPalette) {
        ColorPalette.BRABEFEN -> brabefenLightColors
        ColorPalette.GATEMAN_GLOBAL -> gatemanGlobalLightColors
        ColorPalette.YALE_CHINA -> yaleChinaLightColors
    }
}
