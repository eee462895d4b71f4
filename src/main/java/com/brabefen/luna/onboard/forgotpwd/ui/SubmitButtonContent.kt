package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.onboard.common.PhoneState
import com.brabefen.luna.onboard.common.PhoneStatus
import com.brabefen.luna.onboard.forgotpwd.vm.ForgotMyPwdUiState
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.utils.BrabeFenUtilsKt
import com.brabefen.luna.utils.phone.CountryBean
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

/**
 * Submit button for the forgot-password phone form, built from values captured at construction.
 */
internal class SubmitButtonContent(
    private val isLoading: Boolean,
    private val focusManager: FocusManager,
    private val phoneState: MutableState<PhoneState>,
    private val bannerState: BannerState,
    private val invalidPhoneMessage: String,
    private val onInvalidPhone: (() -> Unit)?,
    private val uiState: ForgotMyPwdUiState,
    private val onPhoneSubmit: (String) -> Unit,
) {
    @Composable
    fun Content() {
        val submitButtonText = stringResource(id = R.string.tv_get_recovery_email)
        // Stays disabled while loading, so a repeat submit cannot fire during a request.
        val isButtonEnabled =
            phoneState.value.isPhoneNumberValid() && isLoading.not()
        PelneTroPrimaryButton(
            text = submitButtonText,
            enabled = isButtonEnabled,
            onClick = {
                focusManager.clearFocus()
                if (phoneState.value.phoneStatus() == PhoneStatus.NotValid) {
                    bannerState.showBanner(
                        message = invalidPhoneMessage,
                        type = BannerType.NEGATIVE_BANNER,
                        dismissible = true
                    )
                    // The callback is optional, so the banner alone may be the only response.
                    onInvalidPhone?.invoke()
                } else {
                    // With no country list or no region match, the dial code is empty and the
                    // number goes out without it.
                    val phoneDialCode = uiState.countryList?.find { countryBean: CountryBean ->
                        countryBean.code == phoneState.value.regionCode
                    }?.dialCode ?: ""
                    val phoneAndDialCode =
                        phoneDialCode + BrabeFenUtilsKt.removeZeroPrefix(phoneState.value.phoneNumber)

                    onPhoneSubmit(phoneAndDialCode)
                }
            })
    }

}
