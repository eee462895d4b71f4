/*
 * Lists the selectable color palettes; @Keep stops shrinkers from stripping or renaming the
 * constants.
 */
package com.pelnetro.design.theme

import androidx.annotation.Keep
import androidx.compose.runtime.Stable

@Keep
@Stable
enum class ColorPalette {
    BRABEFEN,
    GATEMAN_GLOBAL,
    YALE_CHINA
}
