/*
 * Takes the phone number of the account whose password was forgotten and asks ForgotMyPwdViewModel
 * to send its code. The typed number is local state saved across configuration changes, while the
 * view model's state supplies the dial code of the chosen region, the hint, the busy flag and the
 * error flag. The screen passes only the bare number: requestCode joins it to the dial code, runs
 * it through removeZeroPrefix, drops white space, then requests the step and its code in turn. Its
 * one-shot CodeSent event moves the flow on.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.onboard.forgotpwd.vm.ForgotMyPwdEvent
import com.brabefen.luna.onboard.forgotpwd.vm.ForgotMyPwdViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.PelneTroSelectorInputField
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The first step of a forgotten password: the phone number of the account. Once its code is sent,
 * [navigateToOtpConfirmation] gets (identifier, stepToken, showFrequentOperation, requireRecaptcha).
 */
@Composable
fun ForgotMyPwdEnterPhoneScreen(
    quitModule: () -> Unit,
    contactSupport: () -> Unit,
    navigateToOtpConfirmation: (String, String, Boolean, Boolean) -> Unit,
    viewModel: ForgotMyPwdViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    var phoneNumber by rememberSaveable { mutableStateOf("") }

    // Keyed on the view model, so collection starts once and is not restarted by recomposition.
    // The view model's channel hands each event to a single collector, so a CodeSent is consumed
    // here once.
    LaunchedEffect(viewModel) {
        viewModel.eventFlow.collect { event ->
            if (event is ForgotMyPwdEvent.CodeSent) {
                // requestCode always sends showFrequentOperation as false. requireRecaptcha is the
                // flag of the forgotPassword step, not of the code request that followed it.
                navigateToOtpConfirmation(event.identifier, event.stepToken, event.showFrequentOperation, event.requireRecaptcha)
            }
        }
    }

    Scaffold(
        topBar = { PelneTroTopBar(title = stringResource(R.string.onboarding_forgot_password), navIcon = Icons.ARROW_LEFT.resId, onNavClick = quitModule) }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = MainTheme.dimens.spacing16)) {
            PelneTroParagraphMediumText(text = stringResource(R.string.forgot_pwd_subtext), color = MainTheme.colors.contentSecondary)
            // Shows the dial code of the country whose code equals regionCode. It is empty while
            // the list is still loading, if it failed to load, or if no country matches.
            PelneTroSelectorInputField(
                modifier = Modifier.fillMaxWidth().padding(vertical = MainTheme.dimens.spacing24),
                selectorValue = uiState.countryList?.firstOrNull { it.code == uiState.regionCode }?.dialCode.orEmpty(),
                value = phoneNumber,
                hint = uiState.phoneNumberHint,
                onValueChange = { phoneNumber = it },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            // Enabled only with a typed number and no request in flight, so a second tap cannot
            // start a parallel request. The spinner below also covers the screen meanwhile.
            PelneTroPrimaryButton(
                text = stringResource(R.string.c_continue),
                enabled = phoneNumber.isNotEmpty() && !uiState.isProcessing,
                onClick = { viewModel.requestCode(phoneNumber) },
            )
            PelneTroTertiaryButton(text = stringResource(R.string.get_help), onClick = contactSupport)
        }
    }
    // Set when the country list fails to load or when either request of requestCode fails. OK only
    // clears the flag; the typed number stays for another try.
    if (uiState.showCommonError) {
        PelneTroAlert(
            title = stringResource(R.string.connect_error_title),
            text = stringResource(R.string.Generic_Uh_Oh_Try_again_or_contact_support),
            primaryText = stringResource(R.string.dialog_positive_button_ok),
            onPrimaryClick = viewModel::dismissCommonError,
        )
    }
    if (uiState.isProcessing) PelneTroProgressSpinnerModal()
}
