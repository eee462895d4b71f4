/*
 * Shows the window-actuator device picker and links a view model's result stream to local Compose
 * state. WASetupChooseDeviceScreen asks the model once for the selectable devices, watches
 * viewState, and passes each Success value to handleViewState. That function fills the list and
 * default selection, or forwards a web-page intent. WASetupChooseDeviceContent only renders those
 * states and routes its button callbacks back to the screen. When the screen leaves composition it
 * calls disposeApp on the model.
 */
package com.brabefen.luna.windowactuators.setup.view

import android.content.Intent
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
import com.brabefen.luna.windowactuators.model.setup.DeviceDisplayInfo
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModel
import com.pelnetro.design.theme.MainTheme
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("WASetupChooseDeviceScreen")

@Composable
fun WASetupChooseDeviceContent(
    selectDeviceList: List<DeviceDisplayInfo>,
    selectedDevice: DeviceDisplayInfo?,
    onContinue: () -> Unit,
    onSearchAgain: () -> Unit,
    onGetHelp: () -> Unit,
    onSelectDevice: (device: DeviceDisplayInfo) -> Unit,
    onFinishActivity: () -> Unit
) {
    // Holds the scaffold's dialog visibility, starting hidden; confirming that dialog ends the
    // activity through onFinishActivity.
    val isVisible = remember { mutableStateOf(false) }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The scaffold call returns a function, which the trailing parentheses invoke at once
            // inside the Surface.
            WASetupChooseDeviceScaffoldContent(
                showDialogState = isVisible,
                onConfirm = { onFinishActivity() },
                devices = selectDeviceList,
                selectedDevice = selectedDevice,
                onDeviceSelected = { onSelectDevice(it) },
                onNext = onContinue,
                onSkip = onSearchAgain,
                onBack = onGetHelp
            )()
        }
    }
}

@Composable
fun WASetupChooseDeviceScreen(
    model: WindowActuatorSetupMultiDeviceViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    onFinishActivity: () -> Unit,
    onIntent: (intent: Intent) -> Unit = {}
) {
    // Each new viewState value triggers recomposition and restarts the LaunchedEffect keyed on it
    // below.
    val state = model.viewState.collectAsState()
    // Kept in remember rather than in the model, so it survives recomposition but is rebuilt empty
    // whenever the screen reenters composition.
    val deviceListState =
        remember { mutableStateOf<List<DeviceDisplayInfo>>(emptyList()) } // local use
    val selectedDeviceState = remember { mutableStateOf<DeviceDisplayInfo?>(null) } // local use

    // Request the selectable device list once
    LaunchedEffect(Unit) {
        // The Unit key runs this once per entry into composition, not on every recomposition.
        model.getSelectableMultiDeviceList()
    }

    BackHandler {
        logger.debug("back handler at WASetupChooseDeviceScreen")
    }

    // The effect restarts only when state.value changes to an unequal value, so repeated equal
    // results are handled once.
    LaunchedEffect(state.value) {
        when (val result = state.value) {
            is ViewModelResult.Processing -> logger.debug("Processing")
            is ViewModelResult.Success -> {
                handleViewState(
                    onIntent = onIntent,
                    model = model,
                    deviceListState = deviceListState,
                    selectedDeviceState = selectedDeviceState,
                    viewState = result.value
                )
            }
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${result.error}")
            }
        }
    }

    WASetupChooseDeviceContent(
        selectDeviceList = deviceListState.value,
        selectedDevice = selectedDeviceState.value,
        onContinue = {
            val selectedDevice = selectedDeviceState.value
            if (selectedDevice != null) {
                // The choice is stored on the shared model before navigating; while nothing is
                // selected, Continue does nothing.
                model.selectedMultiDeviceInfo = selectedDevice
                controller.navigate("DEVICE_REGISTER")
            }
        },
        onSearchAgain = {
            controller.popBackStack("MULTI_DEVICE_INTRO", inclusive = false)
        },
        onGetHelp = {
            model.getHelpIntent()
        },
        onSelectDevice = {
            selectedDeviceState.value = it
        },
        onFinishActivity = onFinishActivity
    )

    DisposableEffect(Unit) {
        onDispose {
            // do application layer clean up here, if view model is share to compose
            logger.debug("onDispose")
            // Runs when this screen leaves composition, such as when the destination is removed.
            model.disposeApp()
        }
    }
}

/**
 * Maps a successful view state onto the screen's local state, handling only DeviceList and
 * WebPageIntent.
 */
private fun handleViewState(
    onIntent: (intent: Intent) -> Unit,
    model: WindowActuatorSetupMultiDeviceViewModel,
    deviceListState: MutableState<List<DeviceDisplayInfo>>,
    selectedDeviceState: MutableState<DeviceDisplayInfo?>,
    viewState: WindowActuatorSetupMultiDeviceViewModel.ViewState,
) {
    when (viewState) {
        is WindowActuatorSetupMultiDeviceViewModel.ViewState.DeviceList -> {
            deviceListState.value = viewState.list
            // The first device becomes the default choice, so a list of [A, B] preselects A, and
            // an empty list clears the selection to null.
            selectedDeviceState.value = deviceListState.value.firstOrNull() ?: null
        }
        is WindowActuatorSetupMultiDeviceViewModel.ViewState.WebPageIntent -> {
            // The intent is handed to the caller, whose default callback ignores it.
            onIntent(viewState.intent)
            // one time use event driven handle event then release it
            model.reset()
        }
        else -> logger.debug("Types that do not need to be processed")
    }
}
