/*
 * Defines the app's text styles as copies of two base styles, so each named style inherits font
 * family and line-height handling and overrides only size, weight, spacing and line height.
 * Proxima Nova styles come from baseStyle; the dialog styles come from a Roboto base that has no
 * line-height settings.
 */
package com.pelnetro.design.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

@Suppress("MagicNumber")
@Immutable
internal object FontStyles {
    /**
     * Proportional alignment spreads extra line height above and below the glyphs in proportion to
     * their ascent and descent; Trim.None keeps that space on the first and last lines too.
     */
    private val baseStyle = TextStyle(
        fontFamily = MainFontFamilies.proximaNova,
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Proportional,
            trim = LineHeightStyle.Trim.None
        )
    )
    /**
     * letterSpacing in em scales with fontSize: -0.04em at 56.sp is about -2.24.sp.
     */
    val displayLarge = baseStyle.copy(
        fontSize = 56.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.04).em,
        lineHeight = 60.sp
    )

    val displayMedium = baseStyle.copy(
        fontSize = 44.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.04).em,
        lineHeight = 52.sp
    )

    val headerLarge = baseStyle.copy(
        fontSize = 36.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.02).em,
        lineHeight = 44.sp
    )

    val headerMedium = baseStyle.copy(
        fontSize = 32.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 40.sp
    )

    val headerSmall = baseStyle.copy(
        fontSize = 24.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 32.sp
    )

    val labelLarge = baseStyle.copy(
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 20.sp
    )

    val labelMedium = baseStyle.copy(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 20.sp
    )

    val labelSmall = baseStyle.copy(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 16.sp
    )

    /**
     * Paragraph styles set no fontWeight, so they resolve to the normal weight, which
     * MainFontFamilies maps to proxima_nova_regular.
     */
    val paragraphLarge = baseStyle.copy(
        fontSize = 18.sp,
        lineHeight = 22.sp
    )

    val paragraphMedium = baseStyle.copy(
        fontSize = 16.sp,
        lineHeight = 22.sp
    )

    val paragraphSmall = baseStyle.copy(
        fontSize = 14.sp,
        lineHeight = 20.sp
    )

    val paragraphExtraSmall = baseStyle.copy(
        fontSize = 12.sp,
        lineHeight = 16.sp
    )

    private val robotoBaseStyle = TextStyle(
        fontFamily = MainFontFamilies.roboto
    )

    val dialogHeader = robotoBaseStyle.copy(
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.15.sp,
        lineHeight = 24.sp
    )

    /**
     * Letter spacing here is in sp, so it stays fixed instead of scaling with font size as the em
     * values above do.
     */
    val dialogContent = robotoBaseStyle.copy(
        fontSize = 14.sp,
        letterSpacing = 0.25.sp,
        lineHeight = 20.sp
    )

    val dialogAction = robotoBaseStyle.copy(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 1.25.sp,
        lineHeight = 16.sp
    )
}
