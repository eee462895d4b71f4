/*
 * Holds the raw button palette and derives Material 3 ButtonColors from it for each button kind,
 * both at rest and pressed. Each getter builds a new ButtonColors on every read.
 */
package com.pelnetro.design.theme

import androidx.compose.material3.ButtonColors
import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

/**
 * The colours of the primary, secondary and tertiary buttons, at rest and pressed ("on").
 */
@Stable
data class BrabeFenButtonColors(
    val enabledColor: Color,
    val onEnabledColor: Color,
    val enabledLinkColor: Color,
    val onEnabledLinkColor: Color,
    val disabledColor: Color,
    val onDisabledColor: Color,
    val disabledLinkColor: Color,
    val onDisabledLinkColor: Color,
    val warningColor: Color,
    val warningLinkColor: Color
) {
    /**
     * ButtonColors takes its colours in the order container, content, disabled container, disabled
     * content.
     */
    val primaryButtonColors: ButtonColors
        get() = ButtonColors(enabledColor, enabledLinkColor, disabledColor, onDisabledLinkColor)
    val primaryButtonPressedColors: ButtonColors
        get() = ButtonColors(onEnabledColor, onEnabledLinkColor, disabledColor, onDisabledLinkColor)
    /**
     * Secondary buttons have a transparent container and use enabledColor for their content.
     */
    val secondaryButtonColors: ButtonColors
        get() = ButtonColors(Color.Transparent, enabledColor, Color.Transparent, disabledLinkColor)
    val secondaryButtonPressedColors: ButtonColors
        get() = ButtonColors(enabledLinkColor, onEnabledColor, Color.Transparent, disabledLinkColor)
    /**
     * Tertiary buttons use warningColor as their container both when enabled and when disabled.
     */
    val tertiaryButtonColors: ButtonColors
        get() = ButtonColors(warningColor, enabledColor, warningColor, disabledLinkColor)
    val tertiaryButtonPressedColors: ButtonColors
        get() = ButtonColors(onDisabledColor, onEnabledColor, warningColor, disabledLinkColor)
    /**
     * The stroke colours repeat enabledColor and onEnabledColor.
     */
    val buttonStroke: Color get() = enabledColor
    val buttonStrokePressed: Color get() = onEnabledColor
}
