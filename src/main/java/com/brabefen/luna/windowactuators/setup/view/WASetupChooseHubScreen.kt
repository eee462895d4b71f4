/*
 * Two hub-picker screens share one stateless content composable: one screen works with the
 * multi-device setup view model and the other with the single-device one. Each screen asks its
 * view model for selectable hubs once. It then watches the view model's state flow, and on a
 * HubList success it copies the list into local Compose state and preselects a hub. Tapping a hub
 * replaces the selection, and continuing stores the chosen hub in the view model before navigating
 * to the matching intro route. When a screen leaves composition, its view model's end() is called.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.setup.WASystemData
import com.brabefen.luna.windowactuators.model.setup.WaHubStatus
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModel
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupSingleDeviceViewModel
import com.pelnetro.design.theme.MainTheme
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * One file-level logger is shared by both screens and all helpers, so the single-device logs also
 * carry the multi-device screen's name.
 */
private val logger: Logger = LoggerFactory.getLogger("WASetupChooseHubScreen")

@Composable
fun WASetupChooseHubScreen(multiDeviceViewModel: WindowActuatorSetupMultiDeviceViewModel = viewModel(), navControllerMulti: NavController = rememberNavController(), onFinishActivity: () -> Unit) {
    // Collecting the flow as Compose state means each new view state recomposes the screen and
    // restarts the LaunchedEffect keyed on its value.
    val multiUiState = multiDeviceViewModel.viewState.collectAsState()
    // Both remembered states survive recomposition but not leaving composition. The list starts
    // empty and the selection null, so Continue does nothing until a HubList arrives.
    val selectableHubListState = remember { mutableStateOf<List<WASystemData>>(emptyList()) }
    val selectedHubState = remember { mutableStateOf<WASystemData?>(null) }

    // Keyed on Unit, so the hub request runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        multiDeviceViewModel.getSelectableHubList()
    }

//    this handle when user back in this page
    BackHandler {
        onMultiBackPressed()
    }

    // Restarts whenever the collected value changes by equals. Processing and Failure only log and
    // keep the current list and selection.
    LaunchedEffect(multiUiState.value) {
        when (val state = multiUiState.value) {
            is ViewModelResult.Processing -> logger.debug("Processing")
            is ViewModelResult.Success -> handleMultiDeviceState(selectableHubListState, selectedHubState, state.value)

            is ViewModelResult.Failure -> logger.error("view model fail ${state.error}")
        }
    }

    val selectableHubList = selectableHubListState.value
    val selectedHub = selectedHubState.value
    WASetupChooseHubContent(
            selectHubList = selectableHubList,
            selectedHub = selectedHub,
            onContinue = { continueMultiDevice(selectedHubState, multiDeviceViewModel, navControllerMulti) },
            onSelectHub = { hub -> selectMultiHub(selectedHubState, hub) },
            onFinishActivity = onFinishActivity
    )
    // Keyed on Unit, so end() runs exactly once, when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            multiDeviceViewModel.end()
        }
    }
}

@Composable
fun WASetupSingleChooseHubScreen(singleDeviceViewModel: WindowActuatorSetupSingleDeviceViewModel = viewModel(), navControllerMulti: NavController = rememberNavController(), onFinishActivity: () -> Unit) {
    // Mirrors WASetupChooseHubScreen step for step, but with the single-device view model, back
    // handler, state handler and route.
    val multiUiState = singleDeviceViewModel.viewState.collectAsState()
    val selectableHubListState = remember { mutableStateOf<List<WASystemData>>(emptyList()) }
    val selectedHubState = remember { mutableStateOf<WASystemData?>(null) }

    LaunchedEffect(Unit) {
        singleDeviceViewModel.getSelectableHubList()
    }

//    this handle when user back in this page
    BackHandler {
        onSingleBackPressed()
    }

    LaunchedEffect(multiUiState.value) {
        when (val state = multiUiState.value) {
            is ViewModelResult.Processing -> logger.debug("Processing")
            is ViewModelResult.Success -> handleSingleDeviceState(selectableHubListState, selectedHubState, state.value)

            is ViewModelResult.Failure -> logger.error("view model fail ${state.error}")
        }
    }

    val selectableHubList = selectableHubListState.value
    val selectedHub = selectedHubState.value
    WASetupChooseHubContent(
            selectHubList = selectableHubList,
            selectedHub = selectedHub,
            onContinue = { continueSingleDevice(selectedHubState, singleDeviceViewModel, navControllerMulti) },
            onSelectHub = { hub -> selectSingleHub(selectedHubState, hub) },
            onFinishActivity = onFinishActivity
    )
    DisposableEffect(Unit) {
        onDispose {
            singleDeviceViewModel.end()
        }
    }
}

@Composable
fun WASetupChooseHubContent(
        selectHubList: List<WASystemData>,
        selectedHub: WASystemData?,
        onContinue: () -> Unit,
        onSelectHub: (WASystemData)
        -> Unit,
        onFinishActivity: () -> Unit,
        enabled: Boolean = true
) {
    // Remembered here, so the dialog flag starts false and resets whenever this content leaves
    // composition.
    val settingsDialogState = remember { mutableStateOf(false) }
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The enabled flag becomes shouldShowQuitDialog; it defaults to true, and neither
            // screen overrides it.
            WASetupChooseHubScaffold(
                shouldShowQuitDialog = enabled,
                onNavigateBack = onFinishActivity,
                quitDialogState = settingsDialogState,
                hubs = selectHubList,
                selectedHub = selectedHub,
                onHubSelected = onSelectHub,
                onQuit = onContinue
            ).composeScaffold()
        }
    }
}

/**
 * Only writes a debug log; it neither navigates nor finishes the activity.
 */
private fun onMultiBackPressed() {
    logger.debug("back handler at WASetupChooseHubScreen")
}

private fun onSingleBackPressed() {
    logger.debug("back handler at WASetupSingleChooseHubScreen")
}

// Stores the hub list and preselects the first hub that is online
private fun handleMultiDeviceState(
        selectableHubListState: MutableState<List<WASystemData>>,
        selectedHubState: MutableState<WASystemData?>,
        viewState: WindowActuatorSetupMultiDeviceViewModel.ViewState
) {
    if (viewState is WindowActuatorSetupMultiDeviceViewModel.ViewState.HubList) {
        selectableHubListState.value = viewState.list
        // Example: hubs with statuses [OFFLINE, ONLINE, ONLINE] preselect the second hub. With no
        // ONLINE hub or an empty list the selection becomes null. Each new HubList replaces any
        // hub the user had tapped.
        selectedHubState.value = selectableHubListState.value.firstOrNull { it.hubStatus == WaHubStatus.ONLINE }
        return
    }
    // Any other ViewState subtype is ignored, and the current list and selection stay unchanged.
    logger.debug("Types that do not need to be processed")
}

// Stores the hub list and preselects the first hub that is online
private fun handleSingleDeviceState(
        selectableHubListState: MutableState<List<WASystemData>>,
        selectedHubState: MutableState<WASystemData?>,
        viewState: WindowActuatorSetupSingleDeviceViewModel.ViewState
) {
    if (viewState is WindowActuatorSetupSingleDeviceViewModel.ViewState.HubList) {
        selectableHubListState.value = viewState.list
        // Same preselection rule as the multi-device handler: the first ONLINE hub, or null when
        // there is none.
        selectedHubState.value = selectableHubListState.value.firstOrNull { it.hubStatus == WaHubStatus.ONLINE }
        return
    }
    logger.debug("Types that do not need to be processed")
}

private fun continueMultiDevice(
        selectedHubState: MutableState<WASystemData?>,
        multiDeviceViewModel: WindowActuatorSetupMultiDeviceViewModel,
        navController: NavController
) {
    // Read when Continue is clicked, so the latest tap or preselection is used. With null the
    // click is ignored, and nothing is stored or navigated.
    val selectedHub = selectedHubState.value
    if (selectedHub != null) {
        // The hub is stored before navigate, so the view model already holds it when the intro
        // route opens.
        multiDeviceViewModel.setSelectedWindowSystem(selectedHub)
        navController.navigate("MULTI_DEVICE_INTRO")
    }
}

private fun continueSingleDevice(
        selectedHubState: MutableState<WASystemData?>,
        singleDeviceViewModel: WindowActuatorSetupSingleDeviceViewModel,
        navController: NavController
) {
    // Same null guard as the multi-device path: without a selected hub, nothing happens.
    val selectedHub = selectedHubState.value
    if (selectedHub != null) {
        singleDeviceViewModel.setSelectedWindowSystem(selectedHub)
        // Literal route, separate from the multi-device intro route.
        navController.navigate("SINGLE_DEVICE_INTRO")
    }
}

/**
 * Replaces the selection with the tapped hub without checking its hubStatus, so tapping can select
 * a hub that is not ONLINE.
 */
private fun selectMultiHub(selectedHubState: MutableState<WASystemData?>, hub: WASystemData) {
    selectedHubState.value = hub
}

/**
 * Same as selectMultiHub; each screen holds its own remembered selection, so the two never share
 * one.
 */
private fun selectSingleHub(selectedHubState: MutableState<WASystemData?>, hub: WASystemData) {
    selectedHubState.value = hub
}
