/*
 * Declares the two font families behind FontStyles, each mapping weights to bundled font resources
 * so Compose picks the file matching a style's requested weight.
 */
package com.pelnetro.design.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.pelnetro.design.R

@Immutable
internal object MainFontFamilies {
    /**
     * The regular file takes the default FontWeight.Normal; weights not listed, such as Medium,
     * fall back to the closest listed file.
     */
    @Stable
    val proximaNova = FontFamily(
        Font(resId = R.font.proxima_nova_regular),
        Font(resId = R.font.proxima_nova_bold, weight = FontWeight.Bold),
        Font(resId = R.font.proxima_nova_light, weight = FontWeight.Light),
        Font(resId = R.font.proxima_nova_thin, weight = FontWeight.Thin),
        Font(resId = R.font.proxima_nova_semibold, weight = FontWeight.SemiBold)
    )

    @Stable
    val roboto = FontFamily(
        Font(resId = R.font.roboto_regular),
        Font(resId = R.font.roboto_medium, weight = FontWeight.Medium)
    )
}
