/*
 * Renders the create-new-password content with a default UpdatePasswordUiState and a negative
 * banner whose background is the theme's primary background color; every callback does nothing.
 */
package com.brabefen.luna.ui.settings.user.password

import androidx.compose.runtime.Composable
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.brabefen.luna.ui.settings.user.password.viewmodel.UpdatePasswordUiState
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.theme.MainTheme

object CreateNewPasswordScreenLambda {
    @Composable
    fun Content() {
        // Each handler here is empty, so typing a password, confirming it or quitting the dialog
        // leaves this screen's state unchanged.
        CreateNewPasswordContent(
            uiState = UpdatePasswordUiState(),
            bannerState = rememberPelneTroBannerState(
                bannerType = BannerType.NEGATIVE_BANNER,
                config = BannerConfig.defaults(
                    backgroundColor = MainTheme.colors.backgroundPrimary
                )
            ),
            onPasswordChanged = { },
            onConfirmPasswordChanged = { },
            onActionQuitDialog = { }
        )
    }
}
