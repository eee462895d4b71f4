/*
 * Maps each BannerType to the button container color, border color, content color and icon that a
 * banner uses. Each function is a when expression with no else branch, so adding a BannerType
 * breaks compilation until every function here has a branch for it. They all read MainTheme, so
 * they can only run during composition.
 */
package com.pelnetro.design.composables.banner

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun getBannerButtonBackgroundColors(type: BannerType): ButtonColors {
    return when (type) {
        BannerType.POSITIVE_BANNER -> ButtonDefaults.buttonColors(containerColor = MainTheme.colors.backgroundPositive)
        BannerType.NEGATIVE_BANNER -> ButtonDefaults.buttonColors(containerColor = MainTheme.colors.backgroundNegative)
        BannerType.WARNING_BANNER -> ButtonDefaults.buttonColors(containerColor = MainTheme.colors.backgroundWarning)
        // Neutral uses the accent background rather than a status background.
        BannerType.NEUTRAL_BANNER -> ButtonDefaults.buttonColors(containerColor = MainTheme.colors.backgroundAccent)
    }
}

@Composable
fun getBannerButtonBorderColors(type: BannerType): Color {
    return when (type) {
            BannerType.POSITIVE_BANNER -> MainTheme.colors.borderDivider
            BannerType.NEGATIVE_BANNER -> MainTheme.colors.borderDivider
            // Warning is the only type with the inverse divider border; the other three share the
            // standard divider.
            BannerType.WARNING_BANNER -> MainTheme.colors.borderInverseDivider
            BannerType.NEUTRAL_BANNER -> MainTheme.colors.borderDivider
        }
}


@Composable
fun getBannerContentColor(type: BannerType): Color {
    return when (type) {
        BannerType.POSITIVE_BANNER -> MainTheme.colors.contentInversePrimary
        BannerType.NEGATIVE_BANNER -> MainTheme.colors.contentInversePrimary
        // Warning uses the primary content color on its background, while the other three use the
        // inverse primary color.
        BannerType.WARNING_BANNER -> MainTheme.colors.contentPrimary
        BannerType.NEUTRAL_BANNER -> MainTheme.colors.contentInversePrimary
    }
}

@Composable
fun getBannerIcon(type: BannerType): Icons {
    return when (type) {
        BannerType.POSITIVE_BANNER -> Icons.CHECK_CIRCLE
        BannerType.NEGATIVE_BANNER -> Icons.XMARK_CIRCLE_FILLED
        BannerType.WARNING_BANNER -> Icons.EXCLAMATION_TRIANGLE
        BannerType.NEUTRAL_BANNER -> Icons.EXCLAMATION_CIRCLE
    }
}
