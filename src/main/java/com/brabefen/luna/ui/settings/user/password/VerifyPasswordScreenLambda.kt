/*
 * Renders the verify-password content with a default VerifyPasswordUiState and a negative banner
 * whose background is the theme's primary background color.
 */
package com.brabefen.luna.ui.settings.user.password

import androidx.compose.runtime.Composable
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.brabefen.luna.ui.settings.user.password.viewmodel.VerifyPasswordUiState
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.theme.MainTheme

object VerifyPasswordScreenLambda {
    @Composable
    fun Content() {
        // No callbacks are passed here, and Content takes no parameters, so every call shows the
        // same fixed state.
        VerifyPasswordContent(
            uiState = VerifyPasswordUiState(),
            bannerState = rememberPelneTroBannerState(
                bannerType = BannerType.NEGATIVE_BANNER,
                config = BannerConfig.defaults(
                    backgroundColor = MainTheme.colors.backgroundPrimary
                )
            )
        )
    }
}
