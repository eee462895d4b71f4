package com.brabefen.luna.onboard.login.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager
import com.brabefen.luna.onboard.common.PhoneState
import com.brabefen.luna.onboard.common.SinglePasswordState
import com.brabefen.luna.onboard.login.vm.LoginScreenUIState
import com.brabefen.luna.ui.common.BannerState
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

/**
 * The sign-in button of the login dock, labelled [title]. It is enabled once a number and a
 * password are typed; a click closes the keyboard and any banner, then hands the region's dial
 * code, the number and the password to [onShowUiMessage].
 */
@Composable
internal fun DockPrimaryButtonContent(
    phoneState: PhoneState,
    passwordState: SinglePasswordState,
    uiState: LoginScreenUIState,
    keyboardController: FocusManager,
    onShowUiMessage: (String, String, String) -> Unit,
    bannerState: BannerState,
    title: String,
) {
    PelneTroPrimaryButton(
        text = title,
        enabled = phoneState.phoneNumber.isNotEmpty() && passwordState.password.isNotEmpty(),
        onClick = {
            keyboardController.clearFocus()
            bannerState.hide()
            val dialCode = uiState.countryList.firstOrNull { it.code == phoneState.regionCode }?.dialCode ?: ""
            onShowUiMessage(dialCode, phoneState.phoneNumber, passwordState.password)
        },
    )
}
