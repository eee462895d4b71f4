/*
 * Hosts the V2 provisioning nav graph and hands each exit to the caller's callbacks. Non-lock
 * devices go BRIDGE_INTRO, WIFI_SETUP, WIFI_CONNECTED, then TEST_SIGNAL, while locks go from
 * WIFI_SETUP straight to TEST_SIGNAL. The isLock flag picks the start route, the step after Wi-Fi,
 * and which callback runs when the user quits or finishes. The intro and Wi-Fi setup screens share
 * one quit-dialog flag. View-model error events become ERROR navigations on the same controller.
 */
package com.brabefen.luna.ui.setup.common.wifiProvisionV2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel.TestSignalViewModel
import com.brabefen.luna.ui.setup.setupWifi.TestSignalsTrackingEvent
import com.brabefen.luna.ui.setup.setupWifi.testSignalsGraph
import com.brabefen.luna.ui.setup.setupWifi.wifiSetupHost
import com.brabefen.luna.utils.collectOnLifecycle
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.pelnetro.design.theme.MainTheme

/**
 * Host composable for the V2 Wi-Fi provisioning flow.
 *
 * The nav graph handles two entry paths:
 * - LOCK devices: start directly at the Wi-Fi setup screen.
 * - Non-LOCK devices: start at the bridge-intro screen.
 */
@Composable
fun WifiProvisionV2Host(
    viewModel: WifiProvisionV2ViewModel,
    testSignalViewModel: TestSignalViewModel,
    connectedDevice: ConnectedDevice,
    onSetupCompleted: () -> Unit,
    onSetupCanceled: () -> Unit,
    onGetHelpClicked: () -> Unit,
    onBackToHomepageClicked: () -> Unit,
    type: QuitConfirmationAlertDialog.Type = QuitConfirmationAlertDialog.Type.QuitDeviceSetupAfterRegistration,
) {
    MainTheme {
        val navController = rememberNavController()
        // Set true by the quit buttons on the intro and Wi-Fi setup screens. Both dialog buttons
        // reset it to false before doing anything else.
        val isShowingQuitDialog = remember { mutableStateOf(false) }

        // Remembered without a key, so the device type is read once and stays fixed while this
        // host is in composition.
        val isLock = remember { connectedDevice.type == ConnectedDeviceType.LOCK }
        val startDestination = remember { if (isLock) "WIFI_SETUP" else "BRIDGE_INTRO" }

        val events = viewModel.viewEvent

        // Keyed on navController, so a new collector is built only if the controller instance
        // changes, and ShowError navigations land on this same graph.
        events.collectOnLifecycle(
            collector = remember(navController) { ErrorEventCollector(navController) },
        )

        // Passed in as the Wi-Fi setup completion. navigate is called with no pop options, so the
        // next route is pushed on top of WIFI_SETUP rather than replacing it.
        fun navigateAfterWifi() {
            if (isLock) navController.navigate("TEST_SIGNAL")
            else navController.navigate("WIFI_CONNECTED")
        }

        // Shown only while the flag is true. Cancel just closes it, and Quit closes it and then
        // leaves the flow.
        if (isShowingQuitDialog.value) {
            QuitConfirmationAlertDialog.Compose(
                type = type,
                onCancel = { isShowingQuitDialog.value = false },
                onQuit = {
                    isShowingQuitDialog.value = false
                    if (isLock) {
                        // A lock quits to the homepage, and every other device reports the setup
                        // as canceled.
                        onBackToHomepageClicked()
                    } else {
                        onSetupCanceled()
                    }
                },
            )
        }
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = Modifier
                .fillMaxSize()
                .background(MainTheme.colors.backgroundPrimary)
                .systemBarsPadding(),
        ) {
            // The intro's continue marks it as seen and goes on to the Wi-Fi setup.
            defaultTransitionComposable("BRIDGE_INTRO") {
                // A missing image URL becomes an empty string, the same fallback that
                // WifiConnectedScreen gets below.
                val imageUrl = viewModel.productImageUrlFlow.collectAsStateWithLifecycle().value
                val supports5GHz by viewModel.supports5GHz.collectAsStateWithLifecycle()
                BridgeIntroScreen(
                    productImageUrl = imageUrl ?: "",
                    supports5GHz = supports5GHz,
                    onQuitClicked = { isShowingQuitDialog.value = true },
                    onContinueClicked = {
                        viewModel.setAwareIntroSeen()
                        navController.navigate("WIFI_SETUP")
                    },
                )
            }

            // builtinPermission follows isLock, so it is true only for LOCK devices. Back calls
            // onSetupCanceled only when popBackStack reports that nothing was popped.
            wifiSetupHost(
                builtinPermission = isLock,
                navController = navController,
                route = "WIFI_SETUP",
                wifiSetupSource = viewModel,
                onSetupCompleted = { navigateAfterWifi() },
                onBackClicked = {
                    if (!navController.popBackStack()) onSetupCanceled()
                },
                onQuitClicked = { isShowingQuitDialog.value = true },
                onGetHelpClicked = onGetHelpClicked,
                onBackToHomepageClicked = onBackToHomepageClicked,
            )

            // Reached only through navigateAfterWifi, which means only for non-lock devices. Its
            // continue button pushes TEST_SIGNAL.
            defaultTransitionComposable("WIFI_CONNECTED") {
                val imageUrl = viewModel.productImageUrlFlow.collectAsStateWithLifecycle().value
                WifiConnectedScreen(
                    productImageUrl = imageUrl ?: "",
                    onContinueClicked = { navController.navigate("TEST_SIGNAL") },
                    event = WifiConnectedTrackingEvent(),
                )
            }

            // Running another test reports the setup as completed, while finishing exits the same
            // way the quit dialog does: to the homepage for locks and as canceled otherwise. Locks
            // get a null tracking event.
            testSignalsGraph(
                navGraphBuilder = this,
                navController = navController,
                fromRoute = "TEST_SIGNAL",
                viewModel = testSignalViewModel,
                onRunAnotherTest = onSetupCompleted,
                onComplete = {
                    if (isLock) {
                        onBackToHomepageClicked()
                    } else {
                        onSetupCanceled()
                    }
                },
                type = type,
                trackingEvent = if (isLock){ null} else{TestSignalsTrackingEvent},
            )
        }
    }
}
