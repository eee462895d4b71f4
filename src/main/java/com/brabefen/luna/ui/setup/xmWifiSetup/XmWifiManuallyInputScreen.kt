/*
 * Lets the user enter a Wi-Fi network name and password by hand, passes them to a caller-supplied
 * configure callback, and then reacts to the view model's result. XmWifiManuallyInputScreen draws
 * the stateless form and watches wifiConfigureUiState, going to the completion callback on success
 * or to the error screen once an error type is set. XmWifiManuallyInputScreenUI keeps all form
 * state locally: the text of both fields, whether the name field has focus, and two flags that
 * show the connecting spinner or the no-password warning. Continue and the warning's confirm both
 * raise the spinner flag before calling configureWifi, and no code here lowers it again.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.lock.LockSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent.ConnectingWifiLoadingDurationManually
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens

/**
 * Wires the form to the view model. The form only reports what was typed, and the outcome is read
 * back from wifiConfigureUiState rather than returned by configureWifi.
 */
@Composable
fun XmWifiManuallyInputScreen(
    onBackPressed: () -> Unit = {},
    configureWifi: (ssid: String, password: String) -> Unit,
    viewModel: XmWifiSetupViewModel,
    onNavigateErrorScreen: (configXmWifiErrorType: ConfigXmWifiErrorType) -> Unit,
    onCompleteWifiConfigure: () -> Unit,
) {
    XmWifiManuallyInputScreenUI(
        onBackPressed = onBackPressed, configureWifi = configureWifi
    )
    val wifiConfigureUiState = viewModel.wifiConfigureUiState.collectAsStateWithLifecycle()
    // The effect relaunches each time the collected state changes to a value that is not equal to
    // the previous one. Success is checked first, so a state with configureWifiSuccess true and an
    // error type set calls only onCompleteWifiConfigure. A state with neither does nothing.
    LaunchedEffect(wifiConfigureUiState.value) {
        if (wifiConfigureUiState.value.configureWifiSuccess) {
            onCompleteWifiConfigure()
        } else {
            // A null error type, as when success is false and no error has arrived yet, leaves the
            // user on the spinner.
            wifiConfigureUiState.value.configXmWifiErrorType?.let { onNavigateErrorScreen(it) }
        }
    }
}

/**
 * Stateless form. The title and loading text default to string resources and can be overridden.
 * configureWifi is the only way typed values leave this composable.
 */
@Composable
fun XmWifiManuallyInputScreenUI(
    title: String = stringResource(R.string.xm_wifi_setup_manual_setup_title),
    connectingMessage: String = stringResource(R.string.xm_wifi_setup_connection_loading_message),
    onBackPressed: () -> Unit,
    configureWifi: (ssid: String, password: String) -> Unit,
) {
    // Both fields start empty and are held with remember, not rememberSaveable, so their text is
    // lost if the activity is recreated.
    var ssidText by remember { mutableStateOf("") }
    var passwordText by remember { mutableStateOf("") }
    val keyboardController = LocalSoftwareKeyboardController.current
    val nameFocusRequester = remember { FocusRequester() }
    // Shows the unsecured-network warning. Only the without-password button sets it to true, and
    // only the warning's two buttons set it back to false.
    var showUnsecuredWarning by remember { mutableStateOf(false) }
    // Once true, the modal spinner covers the form for as long as this composable stays on screen.
    var showConnectingLoading by remember { mutableStateOf(false) }
    // Updated by onFocusChanged below and read by the name field's onClick to choose between
    // clearing the text and requesting focus.
    var isNameFieldFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // System back hides the software keyboard before leaving. The top bar's back arrow logs an
    // analytics event instead and does not hide the keyboard.
    BackHandler {
        keyboardController?.hide()
        onBackPressed()
    }
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Button rules in the bottom dock: Continue needs both fields non-empty, while the
            // without-password button needs only the name. For example, name "Home" with an empty
            // password enables only the without-password button. Both checks are isNotEmpty, so a
            // name made only of spaces passes.
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = title,
                        Icons.ARROW_LEFT.resId,
                        onBackPressed = {
                            LockSetupAnalytic.log(
                                WifiModulePageEvent.ManualSetUpWifiPageClickBack(null)
                            )
                            onBackPressed()
                        }
                    )
                },
                bottomBar = {
                    PelneTroDoubleButtonDock(
                        primaryButton = {
                            val buttonEnable = ssidText.isNotEmpty() && passwordText.isNotEmpty()
                            PelneTroPrimaryButton(
                                text = stringResource(R.string.common_action_continue_title),
                                isEnabled = buttonEnable,
                                onClick = {
                                    LockSetupAnalytic.log(
                                        WifiModulePageEvent.ManualSetUpWifiPageClickContinue()
                                    )
                                    showConnectingLoading = true
                                    keyboardController?.hide()
                                    configureWifi(ssidText, passwordText)
                                }
                            )
                        },
                        secondaryButton = {
                            val secondaryButtonEnable = ssidText.isNotEmpty()
                            PelneTroTertiaryButton(
                                text = stringResource(R.string.xm_wifi_setup_without_password_btn_title),
                                isEnabled = secondaryButtonEnable,
                                onClick = {
                                    LockSetupAnalytic.log(
                                        WifiModulePageEvent.ManualSetUpWifiPageClickWithoutPassword()
                                    )
                                    showUnsecuredWarning = true
                                }
                            )
                        }
                    )
                }
            ) { contentPadding ->
                Column(
                    modifier = Modifier
                        .padding(contentPadding)
                        .padding(horizontal = MainTheme.dimens.spacing16)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    PelneTroVerticalSpacer28()
                    // Keyed on Unit, so focus is requested once, when this content first enters
                    // composition and not on later recompositions. The effect runs after the
                    // composition is applied, so the focusRequester modifier on the field below is
                    // attached by then.
                    LaunchedEffect(Unit) {
                        nameFocusRequester.requestFocus()
                    }
                    PelneTroParagraphMediumText(
                        text = stringResource(R.string.xm_wifi_setup_manual_setup_name_field_hint)
                    )
                    // The field shares the remembered interactionSource. Typing replaces ssidText
                    // in full on each change.
                    PelneTroNameInputWithHint(
                        modifier = Modifier
                            .focusRequester(nameFocusRequester)
                            .padding(top = dimens().spacing24)
                            .onFocusChanged { isNameFieldFocused = it.isFocused },
                        value = ssidText,
                        onValueChange = { ssidText = it },
                        hint = stringResource(R.string.xm_wifi_setup_manual_setup_name_field_hint),
                        interactionSource = interactionSource,
                        // Clears the name while focused, otherwise moves focus to the field
                        onClick = {
                            if (isNameFieldFocused) {
                                // Clicking the field while it already has focus clears the name,
                                // which also disables both buttons.
                                ssidText = ""
                            } else {
                                // Clicking while the field is unfocused only moves focus here and
                                // keeps the current text.
                                nameFocusRequester.requestFocus()
                            }
                        }
                    )
                    PelneTroParagraphMediumText(
                        text = stringResource(R.string.xm_wifi_setup_manual_setup_password_field_hint)
                    )
                    PelneTroVerticalSpacer28()
                    // Autocorrect is off and the keyboard type is Password, so the keyboard should
                    // not suggest or correct what is typed. No length or format check is applied
                    // before the value is sent.
                    PelneTroPasswordInputField(
                        value = passwordText,
                        onValueChange = { passwordText = it },
                        labelText = stringResource(R.string.common_placeholder_password),
                        keyboardOptions = KeyboardOptions.Default.copy(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Password
                        )
                    )
                }
            }
            // The spinner wraps TrackPage, which logs a loading event on resume and builds a
            // duration event through the ConnectingWifiLoadingDurationManually constructor
            // reference on stop. Tapping outside does not dismiss it, and no dismiss callback is
            // given here.
            if (showConnectingLoading)
                TrackPage(
                    trackEventOnResume = WifiModulePageEvent.ConnectingWifiLoadingManually(null),
                    trackDurationEventOnStop = ::ConnectingWifiLoadingDurationManually
                ) {
                    PelneTroProgressSpinnerModal(
                        message = connectingMessage,
                        properties = DialogProperties(
                            dismissOnClickOutside = false,
                            usePlatformDefaultWidth = false
                        )
                    )
                }
            // The warning's TrackPage passes null for the duration event, so only the on-resume
            // event is given for this page.
            if (showUnsecuredWarning)
                TrackPage(
                    WifiModulePageEvent.UnsecuredWifiPopUpManually,
                    null
                ) {
                    // Cancel logs and closes the warning, leaving the name unchanged. Confirm
                    // logs, closes the warning, shows the spinner and then sends the current name
                    // with an empty password. The warning is therefore removed in the same update
                    // that brings up the spinner.
                    XmAlertDialog.Compose(
                        type = XmAlertDialog.Type.WithoutPasswordDialog,
                        onDismiss = {
                            LockSetupAnalytic.log(
                                WifiModulePageEvent.UnsecuredWifiPopUpClickCancelManually()
                            )
                            showUnsecuredWarning = false
                        },
                        onConfirm = {
                            LockSetupAnalytic.log(
                                WifiModulePageEvent.UnsecuredWifiPopUpClickConfirmManually()
                            )
                            showUnsecuredWarning = false
                            showConnectingLoading = true
                            configureWifi(ssidText, "")
                        }
                    )
                }
        }
    }
}
