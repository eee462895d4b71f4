/*
 * Renders the phone-and-password sign-in form and turns LoginViewModel's state and one-shot events
 * into navigation, banners, spinners and alerts. The form fields live in PhoneState and
 * SinglePasswordState held here. The view model supplies countries, the default region, privacy
 * text and error flags, and it receives an OnboardLoginType.Phone when the dock button is pressed.
 * A local loading message drives the spinner: Loading events set it, and any other event except
 * PrivacyClick, or any error flag, clears it. The forgot-password sheet, the region picker, the
 * privacy alert and one error alert at a time are drawn over the form.
 */
package com.brabefen.luna.onboard.login.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.onboard.common.PhoneState
import com.brabefen.luna.onboard.common.SinglePasswordState
import com.brabefen.luna.onboard.dto.OnboardLoginType
import com.brabefen.luna.onboard.login.vm.LoginScreenUIState.ViewState
import com.brabefen.luna.onboard.login.vm.LoginViewModel
import com.brabefen.luna.ui.common.PelneTroBannerContainer
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.selectionPopup.PelneTroSelectionRegionPopup
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.launch

/**
 * The sign-in screen: the number (with its region's dial code) and password form with its dock
 * (sign in, forgot password) and the partner sign-ins, over [LoginViewModel]. The view model's
 * one-shot events lead on: a code to verify, a partner account to complete, or the signed-in app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onBack: () -> Unit,
    onLoginSuccess: () -> Unit,
    onNeedVerify: (stepToken: String, identifier: String, isCountingDown: Boolean, requireReCaptcha: Boolean) -> Unit,
    onNavigateThirdParty: (identifier: String, credential: String, stepToken: String) -> Unit,
    onPrivacyClick: (String) -> Unit,
    onResetPassword: () -> Unit,
    onWechatClick: () -> Unit,
    onGoogleClick: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // PhoneNumberUtil is the libphonenumber singleton. remember keeps these holders only while the
    // screen stays in composition.
    val phoneState = remember { PhoneState(PhoneNumberUtil.getInstance()) }
    val passwordState = remember { SinglePasswordState() }
    val bannerState = rememberPelneTroBannerState(BannerType.NEGATIVE_BANNER)
    val sheetState = rememberModalBottomSheetState()
    val coroutineScope = rememberCoroutineScope()
    // Owned here and passed down to the layout: the dock's secondary button sets sheetVisible.
    // privacyPrompt is handed over as privacyChecked, and whenever it is true the privacy alert
    // below is shown.
    val sheetVisible = remember { mutableStateOf(false) }
    val longPressEnabled = remember { mutableStateOf(false) }
    val privacyPrompt = remember { mutableStateOf(false) }
    // The string resource id of the spinner's text, or null for no spinner.
    var loadingMessage by remember { mutableStateOf<Int?>(null) }
    val errorTitle = stringResource(R.string.Common_Error_Title)
    val errorBody = stringResource(R.string.Common_Error_Body)

    // Keyed on the view model, so the collection survives recomposition and each event is handled
    // once.
    LaunchedEffect(viewModel) {
        viewModel.eventFlow.collect { event ->
            if (event !is ViewState.Loading && event !is ViewState.PrivacyClick) loadingMessage = null
            // A Loading event shows the spinner when isLoading is true, with its own message or
            // the generic loading text, and hides it otherwise. PrivacyClick leaves the spinner as
            // it is, and every other event has already cleared it above.
            when (event) {
                is ViewState.Loading -> loadingMessage = if (event.isLoading) event.message ?: R.string.luna_loading else null
                is ViewState.NavigateThirdParty -> onNavigateThirdParty(event.identifier, event.credential, event.stepToken)
                is ViewState.NeedVerify -> onNeedVerify(event.stepToken, event.identifier, event.isCountingDown, event.requireReCaptcha)
                is ViewState.PrivacyClick -> onPrivacyClick(event.privacyText)
                // The host decides what a sign-in leads to; this screen only reports it.
                ViewState.LoginSuccess -> onLoginSuccess()
                // Both failures show the same negative banner with the common error text.
                ViewState.Failure, ViewState.AuthFailure -> bannerState.show(title = errorTitle, message = errorBody)
                ViewState.NONE -> Unit
            }
        }
    }
    // The region the country list suggests, until the user picks one.
    LaunchedEffect(uiState.defaultCountry) {
        // hasRegionCode keeps a region that is already set from being replaced when the default
        // arrives or changes.
        uiState.defaultCountry?.let { if (!phoneState.hasRegionCode) phoneState.updateRegionCode(it.code) }
    }
    // A failed sign-in sets an error flag without a loading event: the spinner gives way to the alert.
    val failed = uiState.commonError || uiState.maxAttemptsError || uiState.showIllegalRiskError
    LaunchedEffect(failed) { if (failed) loadingMessage = null }

    PelneTroBannerContainer(modifier = Modifier.fillMaxSize(), bannerState = bannerState) {
        Column(Modifier.fillMaxSize()) {
            LoginScreenMediumTopBarContent(onBack = onBack).invoke()
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                // The partner sign-ins sit at the foot of the screen, never over the form.
                val bottomSectionOffset = (maxHeight - 120.dp).coerceAtLeast(440.dp)
                // The bottom offset is the height left after 120 dp, but never less than 440 dp. A
                // 700 dp box gives 580 dp; a 500 dp box would give 380 dp and is raised to 440 dp.
                ConstraintLayout(Modifier.fillMaxSize()) {
                    // The dock's sign-in click reaches tooltipLayoutAnchor with the dial code,
                    // number and password, which become a Phone login for the view model. A
                    // field's focus change updates the phone number hint.
                    LoginConstraintLayoutContent(
                        scope = this,
                        bottomSectionOffset = bottomSectionOffset,
                        tooltipLayoutAnchor = { dialCode, number, password ->
                            viewModel.loginWithType(OnboardLoginType.Phone(dialCode, number, password))
                        },
                        onFocusedFieldChange = { viewModel.onPhoneNumberHintChange(it.isFocused) },
                        uiState = uiState,
                        phoneState = phoneState,
                        passwordState = passwordState,
                        keyboardController = LocalFocusManager.current,
                        onPrivacyCheckChanged = viewModel::onPrivacyCheckStateChange,
                        onAction = viewModel::showCountryCodeSelector,
                        bannerState = bannerState,
                        title = stringResource(R.string.login_LoginText),
                        sheetState = sheetState,
                        coroutineScope = coroutineScope,
                        longPressEnabled = longPressEnabled,
                        sheetVisible = sheetVisible,
                        privacyChecked = privacyPrompt,
                        onWechatClick = onWechatClick,
                        onGoogleClick = onGoogleClick,
                    )
                }
            }
        }
    }

    if (sheetVisible.value) {
        // Hides the sheet and, only when that job completes, clears the flag and runs the action,
        // so the reset route is pushed after the sheet is gone. invokeOnCompletion also fires if
        // the hide is cancelled.
        val hideSheet: (() -> Unit) -> Unit = { then ->
            coroutineScope.launch { sheetState.hide() }.invokeOnCompletion {
                sheetVisible.value = false
                then()
            }
        }
        // A swipe or an outside tap only clears the flag, which removes the sheet from
        // composition.
        ModalBottomSheet(
            onDismissRequest = { sheetVisible.value = false },
            sheetState = sheetState,
            containerColor = MainTheme.colors.backgroundPrimary,
        ) {
            Column(Modifier.padding(MainTheme.dimens.spacing16)) {
                PelneTroPrimaryButton(
                    text = stringResource(R.string.general__reset_password),
                    onClick = { hideSheet(onResetPassword) },
                )
                PelneTroSecondaryButton(text = stringResource(R.string.action_cancel), onClick = { hideSheet {} })
            }
        }
    }
    if (uiState.showCountryCodeAlerts) {
        // A pick arrives as a dial code and is mapped back to the first country with that dial
        // code. Countries that share one resolve to the first listed, and no match leaves the
        // region empty.
        PelneTroSelectionRegionPopup(
            title = stringResource(R.string.create_contact_country_code_picker_title),
            placeholder = stringResource(R.string.sm_no_region_matches_found_text),
            pairItems = uiState.regionCodePairList,
            onPairItemClick = { _, dialCode ->
                phoneState.updateRegionCode(uiState.countryList.firstOrNull { it.dialCode == dialCode }?.code ?: "")
                viewModel.dismissCountryCodeSelector()
            },
            onDismiss = viewModel::dismissCountryCodeSelector,
        )
    }
    loadingMessage?.let { PelneTroProgressSpinnerModal(stringResource(it)) }
    if (privacyPrompt.value) {
        PelneTroAlert(
            annotatedText = uiState.privacyMessage,
            confirmButtonText = stringResource(R.string.action_ok),
            onConfirm = { privacyPrompt.value = false },
        )
    }
    when {
        // Only the first true flag shows an alert: the attempt limit, then illegal risk, then the
        // common error. Each confirm clears its own flag, so the next one, if set, appears after
        // it.
        uiState.maxAttemptsError -> PelneTroAlert(
            title = errorTitle, message = errorBody, confirmButtonText = stringResource(R.string.action_ok),
            onConfirm = viewModel::dismissAttemptsLimitError,
        )
        uiState.showIllegalRiskError -> PelneTroAlert(
            title = errorTitle, message = errorBody, confirmButtonText = stringResource(R.string.action_ok),
            onConfirm = viewModel::resetFrequentOperation,
        )
        uiState.commonError -> PelneTroAlert(
            title = errorTitle, message = errorBody, confirmButtonText = stringResource(R.string.action_ok),
            onConfirm = viewModel::dismissCommonError,
        )
    }
}
