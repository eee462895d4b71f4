/*
 * Drives navigation for the keypad-to-lock flow from the view model's observed view state, while
 * drawing only an empty screen. Success states choose a route by view state type, and failures are
 * logged before going to the error route. The LaunchedEffect is keyed on the observed value, so
 * navigation runs again only when a new, unequal state arrives, not on every recomposition. With a
 * null controller, every navigate call is skipped.
 */
package com.brabefen.luna.keypads.connectToLock.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel
import com.brabefen.luna.ui.common.EmptyScreen
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult

import org.slf4j.Logger

@Composable
fun KeypadConnectToLockScreenHandler(
    viewModel: KeypadConnectToLockViewModel,
    controller: NavController? = rememberNavController(),
    LOG: Logger,
) {
    val uiStateResult = viewModel.viewState.observeAsState()
    val viewState = uiStateResult.value

    LaunchedEffect(key1 = viewState ) {

        // Before the first emission the value is null and falls to the else branch, so nothing
        // navigates.
        when (val state = uiStateResult.value) {
            is ViewModelResult.Success -> navigateByViewState(controller, state.value)
            is ViewModelResult.Failure -> logAndNavigateToError(LOG, controller, state.error)
            else -> {}
        }
    }

    EmptyScreen()
}

private fun navigateByViewState(
    controller: NavController?,
    viewState: KeypadConnectToLockViewModel.ViewState,
) {
    // Any other view state leaves the current destination unchanged.
    when (viewState) {
        is KeypadConnectToLockViewModel.ViewState.CompatibleLocksFound -> {
            controller?.navigate("SelectLockScreenRoute")
        }
        is KeypadConnectToLockViewModel.ViewState.LockSelectedByUser -> {
            controller?.navigate("AddKeypadToLockScreenRoute")
        }

        else -> {}
    }
}

private fun logAndNavigateToError(
    logger: Logger,
    controller: NavController?,
    exception: ViewModelException
) {
    logger.error("Error: Failed in KeypadConnectionToLock due to $exception")
    controller?.navigate("ErrorConnectingKeypadToLockRoute")
}
