/*
 * Holds one immutable snapshot of the account-creation screen: the entered phone, password and
 * email text, the chosen region, alert and checkbox flags, privacy text, the parsed phone number,
 * banner and processing state, and third-party logo flags. As a data class, it is updated by
 * copying it with changed fields.
 */
package com.brabefen.luna.onboard.registration.vm

import androidx.compose.ui.text.AnnotatedString
import com.google.i18n.phonenumbers.Phonenumber
import com.pelnetro.design.composables.CheckboxState

/**
 * Only the region name, region code and both privacy texts lack defaults, so every construction
 * must supply them; privacy alerts start shown while the other alerts start hidden.
 */
data class SetupCreateAccountUiState(
    val phoneNumberValue: String = "",
    val passwordValue: String = "",
    val emailValue: String = "",
    val regionNameValue: String,
    val regionCodeValue: String,
    val showRegionAlerts: Boolean = false,
    val showRegionCodeAlerts: Boolean = false,
    val showPrivacyPolicyAlerts: Boolean = true,
    val showCreateAccountFailedAlerts: Boolean = false,
    val showAccountAlreadyExistAlerts: Boolean = false,
    val showOperationFailedAlerts: Boolean = false,
    val showReceiveEmailAlerts: Boolean = false,
    val showRateLimitAlerts: Boolean = false,
    val privacyCheckState: CheckboxState = CheckboxState.UNCHECKED,
    val receiveEmailCheckState: CheckboxState = CheckboxState.UNCHECKED,
    val regionList: List<String>? = null,
    val regionCodePairList: List<Pair<String, String>>? = null,
    val privacyMessage: AnnotatedString,
    val privacyMessageAlert: AnnotatedString,
    val passwordFocused: Boolean = false,
    val continueEnabled: Boolean = false,
    val parsePhoneNumber: Pair<Phonenumber.PhoneNumber, String> = Pair(Phonenumber.PhoneNumber(), ""),
    val createAccountBannerState: CreateAccountBannerState = CreateAccountBannerState.NONE,
    val processingState: ProcessingState? = null,
    val phoneNumberHint: String = "",
    val isShowFrequentOperation: Boolean = false,
    val isEmailRequestDialogShown: Boolean = false,
    val showWechatLogo: Boolean = false,
    val showGoogleLogo: Boolean = true,
    val navigateThirdParty: Boolean = false,
) {
    // Computed from showWechatLogo on each read rather than stored, so it stays out of equals,
    // hashCode and copy.
    val isWechatInstalled: Boolean get() = showWechatLogo
}
