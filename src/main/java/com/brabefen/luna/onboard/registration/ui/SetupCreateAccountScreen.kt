/*
 * Draws the create-account form from the view model's uiState and passes each edit, check and tap
 * back to the view model, which owns all form state. One-shot events from its eventFlow become
 * calls to the navigation callbacks. Flags in uiState drive three overlays drawn after the form:
 * the region picker, the loading spinner and the shared error alert. Continue must pass a check on
 * the view model before sign-up starts, and each sign-in logo shows only when its flags in uiState
 * allow it.
 */
package com.brabefen.luna.onboard.registration.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.onboard.common.ui.PrivacyMessageRow
import com.brabefen.luna.onboard.registration.vm.CreateAccountBannerState
import com.brabefen.luna.onboard.registration.vm.SetupCreateAccountViewModel
import com.brabefen.luna.onboard.registration.vm.SetupCreateAccountViewState
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroLogo
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroCheckboxItem
import com.pelnetro.design.composables.material3.PelneTroMediumTopBar
import com.pelnetro.design.composables.selectionPopup.PelneTroSelectionRegionPopup
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.Logos
import com.pelnetro.design.theme.MainTheme

/**
 * The create-account form: the number (with its dial code), the password, an optional email for
 * news, the privacy terms. Continue signs up and, once the code is sent, opens its verification;
 * below, the partner sign-in buttons (WeChat, Google).
 */
@Composable
fun SetupCreateAccountScreen(
    setupCreateAccountViewModel: SetupCreateAccountViewModel,
    onPrivacyPolicy: (url: String) -> Unit,
    navigateToVerify: (stepToken: String, identifier: String, showFrequentOperation: Boolean, requireCaptcha: Boolean) -> Unit,
    navigateToWeb: (Intent) -> Unit,
    onLogin: () -> Unit,
    onBackPressed: () -> Unit,
    onSignInWithWechat: () -> Unit,
    onSignInWithGoogle: () -> Unit,
    onNavigateKeychain: () -> Unit,
    onNavigateThirdParty: (String, String, String) -> Unit,
) {
    val vm = setupCreateAccountViewModel
    val uiState by vm.uiState.collectAsStateWithLifecycle()
    // Keyed on the view model, so collection starts once when the screen enters composition and
    // restarts only if a different instance is passed; recomposition from uiState changes does not
    // restart it.
    LaunchedEffect(vm) {
        // The when covers every event subclass. PhoneVerificationSent maps isContinue to
        // showFrequentOperation and isNeedCaptcha to requireCaptcha, LoginSuccess goes to
        // onNavigateKeychain, and NONE is ignored.
        vm.eventFlow.collect { event ->
            when (event) {
                is SetupCreateAccountViewState.PhoneVerificationSent ->
                    navigateToVerify(event.stepToken, event.identifier, event.isContinue, event.isNeedCaptcha)
                is SetupCreateAccountViewState.PrivacyClick -> onPrivacyPolicy(event.privacyUrl)
                is SetupCreateAccountViewState.NavigateThirdParty -> onNavigateThirdParty(event.identifier, event.credential, event.stepToken)
                SetupCreateAccountViewState.LoginSuccess -> onNavigateKeychain()
                SetupCreateAccountViewState.NONE -> Unit
            }
        }
    }
    // The whole form scrolls as one column, top bar included, so the lower buttons can be scrolled
    // to on short screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PelneTroMediumTopBar(
            title = stringResource(R.string.create_account),
            navigationIconRes = Icons.ARROW_LEFT.resId,
            onNavigationClick = onBackPressed,
        )
        Column(Modifier.padding(MainTheme.dimens.spacing16)) {
            Row {
                // The region button has a fixed spacing80 width and only opens the picker; the
                // chosen code comes back through uiState.regionCodeValue.
                TextButton(onClick = vm::showRegionCodeSelector, modifier = Modifier.width(MainTheme.dimens.spacing80)) {
                    // An empty code shows the default-code string resource instead, so the button
                    // is never blank.
                    Text(uiState.regionCodeValue.ifEmpty { stringResource(R.string.country_code_default) })
                }
                // A field is marked as an error only when createAccountBannerState names its own
                // kind, so at most one of the three is flagged at a time; NONE and AUTH_FAILED
                // flag none.
                PelneTroInputField(
                    value = uiState.phoneNumberValue,
                    onValueChange = vm::onPhoneNumberValueChange,
                    hint = uiState.phoneNumberHint,
                    isError = uiState.createAccountBannerState == CreateAccountBannerState.INVALID_PHONE_NUMBER,
                )
            }
            PelneTroVerticalSpacer16()
            PelneTroPasswordInputField(
                value = uiState.passwordValue,
                onValueChange = vm::onPasswordValueChange,
                label = stringResource(R.string.common_password_hint),
                isError = uiState.createAccountBannerState == CreateAccountBannerState.INVALID_PASSWORD,
            )
            PelneTroVerticalSpacer16()
            PelneTroInputField(
                value = uiState.emailValue,
                onValueChange = vm::onEmailValueChange,
                hint = stringResource(R.string.ihs_subscribe_label_email_address),
                isError = uiState.createAccountBannerState == CreateAccountBannerState.INVALID_EMAIL,
            )
            PelneTroCheckboxItem(
                title = stringResource(R.string.email_check_box),
                checkboxState = uiState.receiveEmailCheckState,
                onCheckedChange = vm::onReceiveEmailCheckStateChange,
            )
            PelneTroVerticalSpacer16()
            PrivacyMessageRow(uiState.privacyCheckState, uiState.privacyMessage, vm::onPrivacyCheckStateChange)
            PelneTroVerticalSpacer16()
            // Enabled when either the state flag or vm.onContinueEnabled() is true, and that
            // method is called on each recomposition. A tap must still pass vm.onContinueChecked()
            // before prepareSignup runs, so an enabled button can do nothing.
            PelneTroPrimaryButton(
                text = stringResource(R.string.action_continue),
                enabled = uiState.continueEnabled || vm.onContinueEnabled(),
                onClick = { if (vm.onContinueChecked()) vm.prepareSignup() },
            )
            TextButton(onClick = onLogin) { Text(stringResource(R.string.setup_welcome_secondary_button)) }
            // WeChat needs both its flag and the app installed; the line shows when a logo below does.
            if (uiState.showWechatLogo && uiState.isWechatInstalled || uiState.showGoogleLogo) {
                PelneTroLabelMediumText(text = stringResource(R.string.common_or_continue_with), color = MainTheme.colors.contentSecondary)
            }
            PelneTroVerticalSpacer16()
            // The row repeats the divider's two conditions, so the divider text shows exactly when
            // at least one logo does; with neither, the row is empty but the spacer above it
            // stays.
            Row(horizontalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing32)) {
                if (uiState.showWechatLogo && uiState.isWechatInstalled) {
                    PelneTroLogo(Modifier.size(MainTheme.dimens.spacing32).clickable(onClick = WeChatLoginClickHandler(onSignInWithWechat)), logo = Logos.WX_LOGO)
                }
                if (uiState.showGoogleLogo) {
                    PelneTroLogo(Modifier.size(MainTheme.dimens.spacing32).clickable(onClick = GoogleLoginClickHandler(onSignInWithGoogle)), logo = Logos.GOOGLE_LOGO)
                }
            }
        }
    }
    // Picking an entry stores both name and code and then closes the picker; dismissing without a
    // pick keeps the old code.
    if (uiState.showRegionCodeAlerts) {
        PelneTroSelectionRegionPopup(
            title = stringResource(R.string.create_contact_country_code_picker_title),
            placeholder = stringResource(R.string.sm_no_region_matches_found_text),
            pairItems = uiState.regionCodePairList,
            onPairItemClick = { name, code -> vm.onRegionCodeValueChange(name, code); vm.dismissRegionCodeSelector() },
            onDismiss = vm::dismissRegionCodeSelector,
        )
    }
    // Either non-null processingState, LOADING or SIGNING_IN, shows the same spinner; null means
    // idle.
    if (uiState.processingState != null) PelneTroProgressSpinnerModal(stringResource(R.string.luna_loading))
    // Three failure flags share one alert with the same text. Confirm clears all three, so if two
    // were set together, one tap closes it rather than the alert reappearing for the other flag.
    if (uiState.showAccountAlreadyExistAlerts || uiState.showCreateAccountFailedAlerts || uiState.showOperationFailedAlerts) {
        PelneTroAlert(
            title = stringResource(R.string.Common_Error_Title),
            message = stringResource(R.string.Common_Error_Body),
            confirmButtonText = stringResource(R.string.action_ok),
            onConfirm = {
                vm.hideAccountAlreadyExistAlert()
                vm.hideCreateAccountFailedAlert()
                vm.hideOperationFailedAlert()
            },
        )
    }
}
