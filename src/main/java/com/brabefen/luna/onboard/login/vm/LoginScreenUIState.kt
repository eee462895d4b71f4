/*
 * Holds the sign-in screen's state in one immutable data class. Its defaults describe a fresh
 * screen: no countries, no errors, nothing checked, and the Google logo shown. The getters at the
 * end of the class are aliases with no backing field, so each one always reads the stored field of
 * the current copy. The nested sealed class lists the events the screen reacts to.
 */
package com.brabefen.luna.onboard.login.vm

import androidx.annotation.StringRes
import androidx.compose.ui.text.AnnotatedString
import com.brabefen.luna.utils.phone.CountryBean
import com.pelnetro.design.composables.CheckboxState

/**
 * State of the sign-in screen, replaced through copy() by [LoginViewModel]. The screen's pieces
 * read some fields under other names; those are the derived properties below.
 */
data class LoginScreenUIState(
    val defaultPhoneNumberHint: String = "",
    val privacyAnnotatedString: AnnotatedString = AnnotatedString(""),
    val showThirdLoginTypeWechat: Boolean = false,
    val isoCountries: List<Pair<String, String>> = emptyList(),
    val countries: List<CountryBean> = emptyList(),
    val defaultCountry: CountryBean? = null,
    val commonError: Boolean = false,
    val maxAttemptsError: Boolean = false,
    val showIllegalRiskError: Boolean = false,
    val showCountryCodeSelector: Boolean = false,
    val isPerformingAction: Boolean = false,
    val privacyCheckBoxUiState: CheckboxState = CheckboxState.UNCHECKED,
    val showGoogleLogo: Boolean = true,
    val isLpDevEnv: Boolean = false,
    val isLoginValid: Boolean = false,
    val isPasswordValid: Boolean = false,
) {
    /**
     * Aliases declared in the class body are left out of equals, hashCode, toString and copy(), so
     * they never make two states differ.
     */
    val phoneNumberHint: String get() = defaultPhoneNumberHint
    val privacyMessage: AnnotatedString get() = privacyAnnotatedString
    val privacyCheckState: CheckboxState get() = privacyCheckBoxUiState
    /**
     * Both WeChat aliases read the same flag, so isWechatInstalled and showWechatLogo are always
     * equal.
     */
    val isWechatInstalled: Boolean get() = showThirdLoginTypeWechat
    val showWechatLogo: Boolean get() = showThirdLoginTypeWechat
    /**
     * This list is never null and is empty by default, so a dial-code lookup finds no country
     * until countries is filled.
     */
    val countryList: List<CountryBean> get() = countries
    val regionCodePairList: List<Pair<String, String>> get() = isoCountries
    val showCommonError: Boolean get() = commonError
    val isShowAttemptsReachLimit: Boolean get() = maxAttemptsError
    val isShowFrequentOperation: Boolean get() = showIllegalRiskError
    val showCountryCodeAlerts: Boolean get() = showCountryCodeSelector

    /** One-shot events of the sign-in screen. */
    sealed class ViewState {
        /**
         * message holds a string resource id, and null means no text. Loading(true) equals another
         * Loading(true), so a key on the view state does not change between them.
         */
        data class Loading(val isLoading: Boolean, @StringRes val message: Int? = null) : ViewState()
        data class NavigateThirdParty(val identifier: String, val credential: String, val stepToken: String) : ViewState()
        data class NeedVerify(
            val stepToken: String,
            val identifier: String,
            val isCountingDown: Boolean,
            val requireReCaptcha: Boolean,
        ) : ViewState()
        data class PrivacyClick(val privacyText: String) : ViewState()
        /**
         * The objects carry no data, so every LoginSuccess, Failure, AuthFailure or NONE equals
         * any other of the same kind.
         */
        data object LoginSuccess : ViewState()
        data object Failure : ViewState()
        data object AuthFailure : ViewState()
        data object NONE : ViewState()
    }
}
