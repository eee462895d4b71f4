/*
 * Shows the introduction step of the Wi-Fi module setup: an illustration, explanatory text, a
 * Continue button and a close icon in the top bar. XmWifiSetupIntroductionScreen holds two flags,
 * whether Bluetooth was found off and whether the quit dialog is open, and passes them with
 * callbacks to the stateless XmWifiSetupIntroductionUI. Continue checks Bluetooth at click time:
 * if it is off, an error overlay appears, otherwise the flow moves on. Each tap is logged to
 * LockSetupAnalytic before its callback runs, and the quit dialog either closes or leads to the
 * house lock screen.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.R
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.lock.LockSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.setup.reskin.ErrorValidatingSerialNumberScreenNoBle
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
internal fun XmWifiSetupIntroductionScreen(
    onNavigateNextScreen: () -> Unit,
    onNavigateHouseLock: () -> Unit,
    finishActivity: () -> Unit,
    viewModel: XmWifiSetupViewModel
) {
    // setup ble connecting error alertDialog
    var isBluetoothOff by remember { mutableStateOf(false) }
    // Reads the Bluetooth manager's state when it is called, not by observing it. Both Continue
    // and the error overlay's try-again button use it, so turning Bluetooth on and tapping try
    // again lets the user proceed.
    val onBluetoothCheckedNext: () -> Unit = {
        if (BrabeFenBluetoothManager.getInstance().state == BrabeFenBluetoothManager.State.BluetoothDisabled) {
            isBluetoothOff = true
        } else {
            onNavigateNextScreen()
        }
    }

    // Remembered state lasts only while this screen is composed. Both the top bar close icon and
    // the error overlay's quit button set it to true.
    var showExitPopUp by remember { mutableStateOf(false) }

    // Collected with lifecycle awareness, so updates pause while the screen is below the started
    // state. The UI reads only lockIsNull from it.
    val phase by viewModel.wifiConfigureUiState.collectAsStateWithLifecycle()
    // All state stays in the caller and every parameter has a default, so this UI can be composed
    // with only a state value.
    XmWifiSetupIntroductionUI(
        showBleError = isBluetoothOff,
        showExitPopUp = showExitPopUp,
        onShowExitPopUp = { showExitPopUp = true },
        onBluetoothCheckedNext = onBluetoothCheckedNext,
        onActivateExitPopUp = { showExitPopUp = true },
        onDeactivateExitPopUp = { showExitPopUp = false },
        onNavigateHouseLock = onNavigateHouseLock,
        state = phase,
        finishActivity = finishActivity
    )
    // Disable to back button as user needs to click on quit or cancel button
    // return back by list screen.
    BackHandler {}
}

/**
 * Draws the page and then any overlays in one Surface. Later children draw on top, so the quit
 * dialog covers the Bluetooth error screen when both flags are true.
 */
@Composable
internal fun XmWifiSetupIntroductionUI(
    showBleError: Boolean = false,
    showExitPopUp: Boolean = false,
    onShowExitPopUp: () -> Unit = {},
    onBluetoothCheckedNext: () -> Unit = {},
    onActivateExitPopUp: () -> Unit = {},
    onDeactivateExitPopUp: () -> Unit = {},
    onNavigateHouseLock: () -> Unit = {},
    finishActivity: () -> Unit = {},
    state: XmWifiSetupViewModel.WifiConfigureUiState
) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(topBar = {
                PelneTroTopBar(
                    title = stringResource(id = R.string.setup_wifi_module_title),
                    backIcon = Icons.XMARK.resId,
                    onBackClick = {
                        LockSetupAnalytic.log(WifiModulePageEvent.SetUpWifiPageClickClose)
                        onShowExitPopUp()
                    }
                )
            }) {
                ConstraintLayout(
                    modifier = Modifier
                        .padding(it)
                        .fillMaxSize()
                ) {
                    // When the view model reports no lock, no page content is laid out and
                    // finishActivity is called instead. This happens on each recomposition that
                    // reaches this branch.
                    if (state.lockIsNull) {
                        finishActivity()
                    } else {
                        val (bmKeyboard, textKeyboard, btnContinue) = createRefs()

                        // Pinned to the top of the parent and sized by width. At 400dp wide, the
                        // 25:16 ratio gives a height of 256dp.
                        Image(
                            painter = painterResource(id = R.drawable.wifi_setup_introduction),
                            contentDescription = null,
                            modifier = Modifier
                                .constrainAs(bmKeyboard) {
                                    top.linkTo(parent.top)
                                }
                                .fillMaxWidth()
                                .aspectRatio(25f / 16f)
                        )

                        // Linked to the image's bottom, so the text moves down if the image height
                        // changes.
                        PelneTroParagraphMediumText(
                            text = stringResource(id = R.string.setup_wifi_module_body),
                            modifier = Modifier
                                .padding(MainTheme.dimens.spacing16)
                                .constrainAs(textKeyboard) {
                                    top.linkTo(bmKeyboard.bottom)
                                }
                        )

                        // Only the bottom is constrained, so the dock sits at the bottom of the
                        // Scaffold's content area whatever the text height.
                        PelneTroButtonDock(modifier = Modifier.constrainAs(btnContinue) {
                            bottom.linkTo(parent.bottom)
                        }) {
                            PelneTroPrimaryButton(
                                text = stringResource(id = R.string.continue_button),
                                onClick = {
                                    LockSetupAnalytic.log(WifiModulePageEvent.SetUpWifiPageClickContinue())
                                    onBluetoothCheckedNext()
                                },
                            )
                        }
                    }
                }
            }

            // Drawn after the Scaffold, so this error screen covers the page while Bluetooth was
            // last seen off.
            if (showBleError) {
                // The resume event takes null, and the duration event is passed as a constructor
                // reference for TrackPage to build.
                TrackPage(trackEventOnResume = WifiModulePageEvent.BleConnectionErrorPage(null), WifiModulePageEvent::BleConnectionErrorPageDuration) {
                    ErrorValidatingSerialNumberScreenNoBle(
                        modifier = Modifier.systemBarsPadding(),
                        onContinueClicked = {
                            LockSetupAnalytic.log(WifiModulePageEvent.BleConnectionErrorPageClickTryAgain())
                            onBluetoothCheckedNext()
                        },
                        onQuit = {
                            LockSetupAnalytic.log(WifiModulePageEvent.BleConnectionErrorPageClickClose)
                            onActivateExitPopUp()
                        }
                    )
                    // Takes back presses while the error screen is shown, so the user can leave
                    // only through try again or quit.
                    BackHandler {}
                }
            }

            // Drawn last, so it appears above both the page and the Bluetooth error screen.
            if (showExitPopUp) {
                TrackPage(trackEventOnResume = WifiModulePageEvent.SetUpWifiPageExitPopUp, null) {
                    // Cancel only hides the dialog. Quit logs the without-Wi-Fi choice and
                    // navigates to the house lock screen; the flags stay as they are.
                    QuitConfirmationAlertDialog.Compose(
                        type = QuitConfirmationAlertDialog.Type.QuitXmWifiSetup,
                        onCancel = {
                            LockSetupAnalytic.log(WifiModulePageEvent.SetUpWifiPageExitPopUpClickCancel())
                            onDeactivateExitPopUp()
                        },
                        onQuit = {
                            LockSetupAnalytic.log(WifiModulePageEvent.SetUpWifiPageExitPopUpClickWithoutWifi())
                            onNavigateHouseLock()
                        }
                    )
                }
            }
        }
    }
}
