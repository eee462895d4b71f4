/*
 * Shows the contact-details form of the third-party flow. The phone number is held in a PhoneState
 * remembered on this screen, while the email and the other fields come from the view model's
 * uiState. Submit sends that number to viewModel.submit, and each event the view model then emits
 * leads to onNavigateVerify. Errors show in two ways: a negative banner for a number already in
 * use or a failed check in onSubmit, and a dialog while showCommonError is set.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.onboard.common.PhoneState
import com.brabefen.luna.onboard.third.party.vm.ThirdPartySecurityInfoUiState
import com.brabefen.luna.onboard.third.party.vm.ThirdPartySecurityInfoViewModel
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.ui.common.PelneTroBannerScaffold
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The security details a new third-party account gives: phone number (with region) and email. Once the code is
 * sent, [onNavigateVerify] gets (stepToken, identifier, showFrequentOperation, requireRecaptcha); closing ends the flow.
 */
@Composable
fun ThirdPartySecurityInfoScreen(
    viewModel: ThirdPartySecurityInfoViewModel,
    onNavigateVerify: (String, String, Boolean, Boolean) -> Unit,
    onClose: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembered without a key, so the typed number lasts across recompositions but is not part of
    // uiState.
    val phoneState = remember { PhoneState(PhoneNumberUtil.getInstance()) }
    val bannerState = rememberPelneTroBannerState(BannerType.NEGATIVE_BANNER, BannerConfig.defaults(MainTheme.colors.backgroundPrimary))
    val focusRequester = remember { FocusRequester() }
    // Both texts are resolved here in composition because showBanner is called later from an
    // effect or a click, where stringResource cannot be used.
    val phoneErrorText = stringResource(R.string.phone_number)
    val emailErrorText = stringResource(R.string.required_email)

    LaunchedEffect(viewModel) {
        // Each event is passed on field by field, in the order onNavigateVerify takes them.
        viewModel.eventFlow.collect { onNavigateVerify(it.stepToken, it.identifier, it.showFrequentOperation, it.requireRecaptcha) }
    }
    // Keyed on the flag, so the banner shows when phoneInUse turns true, or at once if it is
    // already true on entry; turning false again does not hide it.
    LaunchedEffect(uiState.phoneInUse) {
        if (uiState.phoneInUse) bannerState.showBanner(phoneErrorText)
    }

    PelneTroBannerScaffold(
        bannerState = bannerState,
        topBar = { PelneTroTopBar(title = stringResource(R.string.enter_contact_method), navIcon = Icons.XMARK.resId, onNavClick = onClose) },
    ) { padding ->
        ThirdPartySecurityInfoConstraintContent(
            uiState = uiState,
            onTosClick = {},
            onPhoneNumberChanged = phoneState::onPhoneNumberChange,
            phoneState = phoneState,
            onEmailChanged = viewModel::onEmailChanged,
            onCheckboxChange = viewModel::onReceiveEmailChanged,
            onRegionClick = {},
            onSubmitClick = { viewModel.submit(phoneState.phoneNumber) },
            isValid = viewModel::isEmailValid,
            bannerState = bannerState,
            focusRequester = focusRequester,
            onFocusChanged = {},
            onPhoneClick = {},
            focusManager = LocalFocusManager.current,
            phoneErrorText = phoneErrorText,
            emailErrorText = emailErrorText,
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = MainTheme.dimens.spacing16),
        )
    }
    // OK calls dismissCommonError, and the dialog stays until that clears the flag.
    if (uiState.showCommonError) {
        PelneTroAlert(
            title = stringResource(R.string.connect_error_title),
            text = stringResource(R.string.connect_error_general),
            primaryText = stringResource(R.string.dialog_positive_button_ok),
            onPrimaryClick = viewModel::dismissCommonError,
        )
    }
}

/** The submit button's action: an email that isn't valid is told in the banner; else the number is sent. */
internal fun onSubmit(
    phoneState: PhoneState,
    onTosClick: (String) -> Unit,
    bannerState: BannerState,
    phoneErrorText: String,
    uiState: ThirdPartySecurityInfoUiState,
    onPhoneNumberChanged: (String) -> Unit,
    emailErrorText: String,
    onSubmitClick: () -> Unit,
) {
    // The checks run in order and stop at the first hit, so a bad number hides the message for an
    // invalid email.
    when {
        // Any non-digit fails: "555-1234" shows the phone text because of the dash, while an empty
        // number has no characters and passes this check.
        phoneState.phoneNumber.any { !it.isDigit() } -> bannerState.showBanner(phoneErrorText)
        uiState.emailInvalid -> bannerState.showBanner(emailErrorText)
        else -> {
            // Only when both checks pass is the banner cleared, the number pushed back through
            // onPhoneNumberChanged, and then the submit run.
            bannerState.hide()
            onPhoneNumberChanged(phoneState.phoneNumber)
            onSubmitClick()
        }
    }
}
