/*
 * Hosts the device-registration step that decides where house setup continues. Content triggers a
 * house load once, watches the setup view state, and keeps a tri-state hasHouses flag that
 * HouseCheckEffect receives together with the local spinner flag. Confirming routes to
 * choose_house or create_house once the flag is known, or raises the spinner while it is still
 * null. Quitting sets the caller's quitDialogShown flag.
 */
package com.brabefen.luna.cameras.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brabefen.luna.R
import com.brabefen.luna.cameras.onboarding.screens.RegisterDeviceAnimatedScreen
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal

internal class RegisterDeviceRoute(
    private val setupViewModel: UniversalDeviceSetupViewModel,
    private val navController: NavHostController,
    private val deviceName: String,
    private val quitDialogShown: MutableState<Boolean>,
) {

    @Composable
    fun Content(
        animatedContentScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Keyed on Unit, so this starts once when the step enters composition and is not restarted
        // by recomposition.
        LaunchedEffect(Unit) {
            LoadHousesEffect(setupViewModel)
        }

        // Null means the house answer is not known yet; this class's own methods only read it, and
        // it is handed to HouseCheckEffect.
        val hasHouses = remember { mutableStateOf<Boolean?>(null) }
        val showSpinner = remember { mutableStateOf(false) }

        // Reading the collected value here makes each new view-state emission recompose Content
        // and restart the keyed effect below.
        val setupState = readSetupState(setupViewModel.viewState.collectAsState())

        LaunchedEffect(setupState) {
            HouseCheckEffect(navController, mutableStateOf(setupState), showSpinner, hasHouses)
        }

        RegisterDeviceAnimatedScreen(
            deviceName = deviceName,
            onConfirm = { onContinue(navController, hasHouses, showSpinner) },
            onQuit = { showSpinnerFlag(quitDialogShown) },
        )
        // Drawn only while showSpinner is true, which onContinue sets when the house answer is
        // still pending.
        if (isFlagSet(showSpinner)) {
            PelneTroProgressSpinnerModal(
                message = stringResource(R.string.generic_loading),
            )
        }
    }

    private fun readSetupState(
        state: State<ViewModelResult<UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState>>,
    ): ViewModelResult<UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState> {
        return readSetupResult(state)
    }

    /**
     * Example: with hasHouses null the spinner is shown and no navigation happens; true navigates
     * to choose_house; false navigates to create_house.
     */
    private fun onContinue(
        controller: NavHostController,
        hasHouses: MutableState<Boolean?>,
        showSpinner: MutableState<Boolean>,
    ) {
        val houseState = readFlag(hasHouses)
        if (houseState == null) {
            // House list not known yet; show the spinner
            setFlag(showSpinner, true)
            return
        }
        val destination = if (houseState) {
            "choose_house"
        } else {
            "create_house"
        }
        controller.navigate(destination)
    }

    private fun showSpinnerFlag(state: MutableState<Boolean>) {
        setFlag(state, true)
    }

    private fun readFlag(state: MutableState<Boolean?>): Boolean? {
        return state.value
    }

    private fun isFlagSet(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readSetupResult(
        state: State<ViewModelResult<UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState>>,
    ): ViewModelResult<UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState> {
        return state.value
    }
}
