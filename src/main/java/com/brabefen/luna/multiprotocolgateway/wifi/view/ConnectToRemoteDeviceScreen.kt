/*
 * Drives a lock's connection to a remote device from a single screen. On entry it asks the view
 * model to connect, then follows the view model's connect state. A failure state pops this
 * destination, and success replaces the spinner with a result screen whose Done button calls
 * onFinish. System back does nothing throughout.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.brabefen.luna.R
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.LockConnectToRemoteDeviceViewModel
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.LockConnectToRemoteDeviceViewModel.ConnectBleDeviceState
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.theme.MainTheme

/**
 * Connects the lock to the remote device chosen on the list and shows the result. A failed connection goes back
 * to the list, whose banner tells why.
 */
@Composable
fun ConnectToRemoteDeviceScreen(
    model: LockConnectToRemoteDeviceViewModel,
    navController: NavController,
    onFinish: () -> Unit,
) {
    // collectAsStateWithLifecycle pauses collection while the screen is below the started state.
    // The value read here drives both effects and the layout.
    val uiState = model.uiState.collectAsStateWithLifecycle().value
    // This runs once when the screen enters the composition, so recompositions caused by state
    // changes do not restart the connection.
    LaunchedEffect(Unit) {
        model.connectToRemoteDevice()
    }
    // Keyed on the connect state, this reruns on every change. The three failure states pop back,
    // while SUCCESS and DEFAULT keep the screen.
    LaunchedEffect(uiState.connectBleDeviceState) {
        when (uiState.connectBleDeviceState) {
            ConnectBleDeviceState.HUB_FAIL, ConnectBleDeviceState.BRIDGE_FAIL,
            ConnectBleDeviceState.BRIDGE_MAX_CONNECTIONS -> navController.popBackStack()
            ConnectBleDeviceState.SUCCESS, ConnectBleDeviceState.DEFAULT -> Unit
        }
    }
    // The empty handler consumes system back, so the user can leave the result screen only through
    // Done.
    BackHandler {}
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Any state other than SUCCESS, including DEFAULT before the view model answers, shows
            // the spinner with the view model's connecting text.
            if (uiState.connectBleDeviceState == ConnectBleDeviceState.SUCCESS) {
                SingleButtonInformationScreen(
                    title = stringResource(id = R.string.remote_access),
                    infoMessage = stringResource(id = model.getConnectedSucceeded()),
                    primaryButtonText = stringResource(id = R.string.done),
                    onPrimaryButtonClick = onFinish,
                )
            } else {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    PelneTroProgressSpinner(text = stringResource(id = model.getConnectingNewDevice()))
                }
            }
        }
    }
}
