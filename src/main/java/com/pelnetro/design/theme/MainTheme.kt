/*
 * Exposes the theme's colors, typography and dimens by reading their composition locals, so these
 * getters only work during composition.
 */
package com.pelnetro.design.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object MainTheme {
    /**
     * A plain var, not Compose state, so changing it alone triggers no recomposition.
     */
    var currentTheme: Theme = Theme.YaleGlobal

    val colors: BrabeFenColors
        @Composable
        @ReadOnlyComposable
        get() = LocalColors.current

    val typography: MainTypography
        @Composable
        @ReadOnlyComposable
        get() = LocalTypography.current

    val dimens: Dimens
        @Composable
        @ReadOnlyComposable
        get() = LocalDimens.current
}
