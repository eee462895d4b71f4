/*
 * Registers the signal-test page as a navigation destination and draws it from the
 * TestSignalViewModel's UI state. On entering the destination the view model is prepared and the
 * current leg is analysed. Continue and Test again call back into the view model, and its state
 * flags choose which of the quit, result and error dialogs appear over the page. The page body
 * picks a message resource from the state's result. It logs page and button analytics only when a
 * tracking event is given, and it shows its buttons only once a result type exists, with a spinner
 * until then.
 */
package com.brabefen.luna.ui.setup.setupWifi

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel.TestSignalViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The signal test after a device joined Wi-Fi, one leg at a time (bridge to lock, then to the
 * router; a lock's own Wi-Fi to the router): each leg is analysed when shown, can be tested again,
 * and Continue goes on to the next leg. After the last one the result dialog offers another test
 * or the end of the setup.
 */
fun testSignalsGraph(
    navGraphBuilder: NavGraphBuilder,
    navController: NavHostController,
    fromRoute: String,
    viewModel: TestSignalViewModel,
    onRunAnotherTest: () -> Unit,
    onComplete: () -> Unit,
    type: QuitConfirmationAlertDialog.Type,
    trackingEvent: AnalyzeSignalsTrackingEvent?,
) {
    // The destination is keyed by fromRoute, so the caller decides which route opens the test.
    navGraphBuilder.defaultTransitionComposable(fromRoute) {
        // Collected with lifecycle awareness, so collection pauses while the destination is below
        // STARTED, and each new state recomposes the page.
        val state by viewModel.uiState.collectAsStateWithLifecycle()
        // Keyed on Unit, so it runs once when the destination enters composition, not on every
        // recomposition. prepareAnalyzing always runs before the first analysis.
        LaunchedEffect(Unit) {
            viewModel.prepareAnalyzing()
            viewModel.analyzeCurrentSignal()
        }
        // Continue advances to the next leg and Test again repeats the current one. The close icon
        // only raises the quit-confirmation flag through handleQuitConfirmation(true).
        TestSignalsScreen(
            state = state,
            trackingEvent = trackingEvent,
            onContinue = viewModel::analyzeNextSignal,
            onTestAgain = viewModel::analyzeCurrentSignal,
            onQuit = { viewModel.handleQuitConfirmation(true) },
        )
        // Cancel only clears the flag. Quit clears it first and then leaves through onComplete.
        if (state.showQuitConfirmation) {
            QuitConfirmationAlertDialog.Compose(
                type = type,
                onCancel = { viewModel.handleQuitConfirmation(false) },
                onQuit = {
                    viewModel.handleQuitConfirmation(false)
                    onComplete()
                },
            )
        }
        // Shown after the last leg. The left button hands back to the caller to run another test
        // and the right one finishes the setup.
        if (state.showResultDialog) {
            PelneTroAlertDialog(
                title = stringResource(R.string.test_signals_result_title),
                leftButtonText = stringResource(R.string.test_signals_run_another_test),
                rightButtonText = stringResource(R.string.test_signals_done),
                onLeftClick = onRunAnotherTest,
                onRightClick = onComplete,
            )
        }
        // Its only button reruns the analysis of the current leg.
        if (state.showErrorDialog) {
            PelneTroAlertDialog(
                title = stringResource(R.string.error_title_no_internet),
                rightButtonText = stringResource(R.string.signal_strength_test_again),
                onRightClick = viewModel::analyzeCurrentSignal,
            )
        }
    }
}

/**
 * Holds no state of its own: every action goes through the callbacks, and analytics are logged
 * only when trackingEvent is non-null.
 */
@Composable
private fun TestSignalsScreen(
    state: TestSignalsUiState,
    trackingEvent: AnalyzeSignalsTrackingEvent?,
    onContinue: () -> Unit,
    onTestAgain: () -> Unit,
    onQuit: () -> Unit,
) {
    // Needed to resolve the message text outside a composable call, inside the page-view event
    // argument.
    val context = LocalContext.current
    // message is null while the state has no result. Then no text is shown, and the page view is
    // logged with an empty string through orEmpty.
    val message = state.result?.let { messageOf(it) }
    // With a null trackingEvent both the view event and the duration factory are null.
    TrackPage(
        trackingEvent?.pageView?.invoke(message?.let { context.getString(it) }.orEmpty()),
        trackingEvent?.pageDuration,
    ) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.test_signals_title),
                    endIcon = Icons.XMARK.resId,
                    onEndIconClicked = {
                        onQuit()
                        trackingEvent?.quitClick?.let { DeviceSetupAnalytic.log(it) }
                    },
                )
            },
            bottomBar = {
                if (state.resultType != null) {
                    // Labels are resolved once and passed both to the buttons and to the click
                    // events, so the logged text is the one shown.
                    val continueLabel = stringResource(R.string.general_continue)
                    val againLabel = stringResource(R.string.signal_strength_test_again)
                    // The dock exists only while resultType is non-null, so neither button can be
                    // tapped during an analysis.
                    PelneTroDoubleButtonDock(
                        primaryButton = {
                            PelneTroPrimaryButton(label = continueLabel, onClick = {
                                onContinue()
                                trackingEvent?.continueClick?.let { DeviceSetupAnalytic.log(it(continueLabel)) }
                            })
                        },
                        secondaryButton = {
                            PelneTroSecondaryButton(label = againLabel, onClick = {
                                onTestAgain()
                                trackingEvent?.retestSignalsClick?.let { DeviceSetupAnalytic.log(it(againLabel)) }
                            })
                        },
                    )
                }
            },
        ) { padding ->
            Column(Modifier.padding(padding)) {
                (state.ventImageModel ?: state.lockImageModel)?.let { ProductImage(productImage = it) }
                // Shown whenever a result message exists, both while analysing and after a result.
                message?.let {
                    PelneTroParagraphMediumText(
                        modifier = Modifier.padding(MainTheme.dimens.spacing16),
                        text = stringResource(it),
                    )
                }
                // The spinner shows exactly while the bottom bar is absent, since both depend on
                // resultType being null.
                if (state.resultType == null) {
                    PelneTroProgressSpinner()
                }
            }
        }
    }
}

/**
 * The when is exhaustive over the enum, so a new TestSignalMessage value fails to compile until it
 * is mapped here.
 */
@StringRes
private fun messageOf(message: TestSignalMessage): Int = when (message) {
    TestSignalMessage.ANALYZING_WIFI -> R.string.test_signals_analyzing_wifi
    TestSignalMessage.ANALYZING_BLE -> R.string.test_signals_analyzing_ble
    TestSignalMessage.RESULT_FAILED -> R.string.test_signals_result_failed
    TestSignalMessage.RESULT_BLE_GOOD -> R.string.test_signals_result_ble_good
    TestSignalMessage.RESULT_BLE_POOR -> R.string.test_signals_result_ble_poor
    TestSignalMessage.RESULT_WIFI_GOOD -> R.string.test_signals_result_wifi_good
    TestSignalMessage.RESULT_WIFI_POOR -> R.string.test_signals_result_wifi_poor
}
