/*
 * Collects a Wi-Fi password for a given SSID and passes it to a caller-supplied configure
 * callback, or passes an empty string for an open network. The outer composable draws the UI and,
 * separately, watches the view model's configure state, turning a success flag or an error type
 * into one of two navigation callbacks. The UI keeps its own password text, connecting flag and
 * popup flag in remembered state and never reads the view model. Analytics events are logged on
 * each button press and while the spinner or popup is shown.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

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
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.lock.LockSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.Icons

/**
 * Connects the password UI to the view model's result stream. The ssid defaults to an empty
 * string, which is then shown in the prompt text and passed unchanged to configureWifi.
 */
@Composable
fun XmInputWiFiPasswordScreen(
    onBackPressed: () -> Unit,
    ssid: String = "",
    configureWifi: (ssid: String, password: String) -> Unit,
    viewModel: XmWifiSetupViewModel,
    onNavigateErrorScreen: (configXmWifiErrorType: ConfigXmWifiErrorType) -> Unit,
    onCompleteWifiConfigure: () -> Unit
) {
    // The UI only reports the user's choice through configureWifi, so success and failure are
    // handled by the effect below rather than by the UI.
    XmInputWiFiPasswordScreenUI(
        ssid = ssid,
        onBackPressed = onBackPressed,
        configureWifi = configureWifi
    )

    // Collected with lifecycle awareness, so updates are gathered only while the lifecycle is at
    // least started.
    val wifiConfigureUiState by viewModel.wifiConfigureUiState.collectAsStateWithLifecycle()

    // Keyed on the whole state, so the effect restarts each time a non-equal state is emitted, and
    // each restart may fire a navigation callback again.
    LaunchedEffect(wifiConfigureUiState) {
        // Success takes precedence over any error type present in the same state. A state with
        // success false and a null error type triggers nothing.
        if (wifiConfigureUiState.configureWifiSuccess) {
            onCompleteWifiConfigure()
        } else {
            wifiConfigureUiState.configXmWifiErrorType?.let { configXmWifiErrorType ->
                onNavigateErrorScreen(configXmWifiErrorType)
            }
        }
    }
}

/**
 * Does not touch the view model. The title and progress message default to string resources, which
 * are resolved during composition.
 */
@Composable
fun XmInputWiFiPasswordScreenUI(
    title: String = stringResource(com.brabefen.luna.R.string.title_xm_wifi_setup),
    ssid: String = "",
    progressMessage: String = stringResource(com.brabefen.luna.R.string.message_wait),
    onBackPressed: () -> Unit,
    configureWifi: (ssid: String, password: String) -> Unit
) {
    // The typed text lives only while this composable stays in composition, and whether it is
    // empty decides if Continue is enabled.
    val password = remember { mutableStateOf( "") }
    val focusRequester = remember { FocusRequester() }
    val isUnsecuredPopupVisible = remember { mutableStateOf(false) }
    // Set to true by Continue or by the popup's no-password path; nothing in this composable sets
    // it back to false.
    var isConnecting by remember { mutableStateOf( false) }
    val keyboard = LocalSoftwareKeyboardController.current

    // Hides the software keyboard before delegating back. The top bar arrow, by contrast, logs an
    // analytics event and delegates without hiding the keyboard.
    BackHandler {
        keyboard?.hide()
        onBackPressed()
    }

    MainTheme {
        Surface(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // Continue is enabled only for a non-empty password; for example, typing "a" enables
            // it. On click it logs an event, shows the spinner, hides the keyboard and calls
            // configureWifi with the SSID and the typed text. The tertiary button only opens the
            // no-password popup.
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = title,
                        leftIcon = Icons.ARROW_LEFT.resId,
                        onNavClick = {
                            LockSetupAnalytic.log(WifiModulePageEvent.EnterPasswordPageClickBack(null))
                            onBackPressed.invoke()
                        }
                    )
                },
                bottomBar = {
                    // Dock on the bottom of the screen that contains button(s).
                    PelneTroDoubleButtonDock(
                        primaryButton = {
                            PelneTroPrimaryButton(
                                content = stringResource(com.brabefen.luna.R.string.continue_text),
                                enabled = password.value.isNotEmpty(),
                                onClick = {
                                    LockSetupAnalytic.log(WifiModulePageEvent.EnterPasswordPageClickContinue())
                                    isConnecting = true
                                    keyboard?.hide()
                                    configureWifi(ssid, password.value)
                                }
                            )
                        },
                        tertiaryButton = {
                            PelneTroTertiaryButton(
                                content = stringResource(com.brabefen.luna.R.string.message_connect_without_password),
                                onClick = {
                                    LockSetupAnalytic.log(WifiModulePageEvent.EnterPasswordPageClickWithoutPassword())
                                    isUnsecuredPopupVisible.value = true
                                }
                            )
                        }
                    )
                },
                content = { innerPadding ->
                    Column(
                        modifier = Modifier
                            .padding(innerPadding)
                            .padding(
                                horizontal = MainTheme.dimens.spacing16
                            ) // MainTheme.dimens.spacing16 is side margins
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        PelneTroVerticalSpacer28()

                        PelneTroParagraphMediumText(
                            text = stringResource(
                                com.brabefen.luna.R.string.message_enter_password,
                                ssid
                            )
                        )
                        PelneTroVerticalSpacer28()

                        // Autocorrect is turned off and the password keyboard type is requested;
                        // every edit replaces the remembered text.
                        PelneTroPasswordInputField(
                            modifier = Modifier
                                .focusRequester(focusRequester = focusRequester),
                            labelText = stringResource(com.brabefen.luna.R.string.label_password_hint),
                            value = password.value,
                            keyboardOptions = KeyboardOptions.Default.copy(
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.Password
                            ),
                            onValueChange = {
                                password.value = it
                            }
                        )

                        // Keyed on Unit, so focus is requested once when the content first enters
                        // composition, not after every keystroke.
                        LaunchedEffect(Unit) {
                            focusRequester.requestFocus()
                        }
                    }
                }
            )

            if (isConnecting) {
                // While connecting, the spinner is wrapped in page tracking that receives a
                // loading event and a builder wrapping the measured page duration in a duration
                // event.
                TrackPage(
                    trackEventOnResume = WifiModulePageEvent.ConnectingWifiLoading(null),
                    trackDurationEventOnStop = { pageDuration ->
                        WifiModulePageEvent.ConnectingWifiLoadingDuration(pageDuration)
                    }
                ) {
                    // The modal cannot be dismissed by tapping outside it, and the platform
                    // default width is disabled so the modal sets its own width.
                    PelneTroProgressSpinnerModal(
                        title = progressMessage,
                        properties = DialogProperties(
                            dismissOnClickOutside = false,
                            usePlatformDefaultWidth = false
                        )
                    )
                }
            }

            // The popup's two outcomes differ: onConfirm just closes it, while onDismiss closes
            // it, shows the spinner and calls configureWifi with an empty password.
            if (isUnsecuredPopupVisible.value) {
                TrackPage(
                    WifiModulePageEvent.UnsecuredWifiPopUp,
                    null
                ) {
                    XmAlertDialog.Compose(
                        type = XmAlertDialog.Type.WithoutPasswordDialog,
                        onConfirm = {
                            LockSetupAnalytic.log(WifiModulePageEvent.UnsecuredWifiPopUpClickCancel())
                            isUnsecuredPopupVisible.value = false
                        },
                        onDismiss = {
                            LockSetupAnalytic.log(WifiModulePageEvent.UnsecuredWifiPopUpClickConfirm())
                            isUnsecuredPopupVisible.value = false
                            isConnecting = true
                            configureWifi(ssid, "")
                        }
                    )
                }
            }
        }
    }
}
