/*
 * Provides the selected brand theme's colors, dimensions and typography to Compose content through
 * composition locals and the Material theme. Defaults come from MainTheme.currentTheme, and the
 * palette overload rebuilds only the colors.
 */
package com.pelnetro.design.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Sealed, so the set of brand themes is fixed, and each object builds its own typography with
 * mainTypography().
 */
sealed class Theme(
    val colorPalette: ColorPalette,
    val dimensSpecification: DimenSpecification,
    val typography: MainTypography
) {
    /**
     * Pairs the BRABEFEN palette with YALE_GLOBAL dimensions.
     */
    object YaleGlobal: Theme(ColorPalette.BRABEFEN, DimenSpecification.YALE_GLOBAL, mainTypography())
    object YaleChina: Theme(ColorPalette.YALE_CHINA, DimenSpecification.YALE_CHINA, mainTypography())
    object GatemanGlobal: Theme(ColorPalette.GATEMAN_GLOBAL, DimenSpecification.GATEMAN_GLOBAL, mainTypography())
}

/**
 * These are static locals, so providing a new value recomposes the whole subtree, and the default
 * lambda applies only when no MainTheme is above the reader.
 */
val LocalColors = staticCompositionLocalOf<BrabeFenColors> { defaultColors() }

val LocalDimens = staticCompositionLocalOf<Dimens> { defaultDimens() }

val LocalTypography = staticCompositionLocalOf<MainTypography> { defaultTypography() }

@Composable
fun MainTheme(
    colors: BrabeFenColors = mainColors(
        MainTheme.currentTheme.colorPalette, isSystemInDarkTheme()
    ),
    dimens: Dimens = mainDimens(MainTheme.currentTheme.dimensSpecification),
    typography: MainTypography = MainTheme.currentTheme.typography,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalColors provides colors,
        LocalDimens provides dimens,
        LocalTypography provides typography,
    ) {
        // Material components receive colors.materialColors and typography.materialTypography,
        // which keeps them in step with the custom locals.
        MaterialTheme(
            colorScheme = colors.materialColors,
            typography = typography.materialTypography,
            content = content,
        )
    }
}

@Composable
fun MainTheme(
    isDarkTheme: Boolean = isSystemInDarkTheme(),
    palette: ColorPalette? = MainTheme.currentTheme.colorPalette,
    content: @Composable () -> Unit,
) {
    // Only colors is passed, so dimens and typography fall back to the current theme's defaults.
    MainTheme(
        colors = mainColors(palette, isDarkTheme),
        content = content,
    )
}
