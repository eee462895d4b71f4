/*
 * Shows the devices that have an over-the-air update available, with a button dock below them that
 * holds Install and an optional second button. The screen composable collects the view model's
 * view state. Each distinct result restarts an effect that copies a successful device list into a
 * remembered list state, and the stateless content composable renders that list. Processing
 * results and unhandled view states are logged at debug level, and failures are logged as errors.
 * Install navigates the controller to the "UPDATING" route, and leaving composition resets the
 * view model.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.ota.OtaAvailableDevice
import com.brabefen.luna.windowactuators.ota.viewmodel.WaOtaUpdateViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.MainTheme
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Top-level logger used by every function in this file, named after the screen.
 */
val log: Logger = LoggerFactory.getLogger("WaOtaUpdateListScreen")

/**
 * Stateless layout that takes everything as parameters. The list is stretched from the parent top
 * to the dock top by fillToConstraints, so a long list scrolls above the dock rather than under
 * it. The first row is the centred message, followed by one compact item per device. Install is
 * enabled only while the list is non-empty, so an empty list shows the message with a disabled
 * button.
 */
@Composable
fun WaOtaUpdateListContent(
    updateList: List<OtaAvailableDevice>,
    onInstall: () -> Unit,
    hideTertiaryButton: Boolean,
    onFinishActivity: () -> Unit
) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = { }
            ) { paddingValues ->
                ConstraintLayout(
                    Modifier
                        .padding(paddingValues)
                        .fillMaxSize()
                ) {
                    val (containerList, buttonDock) = createRefs()
                    LazyColumn(
                        modifier = Modifier.constrainAs(containerList) {
                            centerHorizontallyTo(parent)
                            top.linkTo(parent.top)
                            bottom.linkTo(buttonDock.top)
                            height = Dimension.fillToConstraints
                        }
                    ) {
                        item {
                            PelneTroParagraphMediumText(
                                text = stringResource(id = R.string.wa_ota_update_list_smart_list_msg),
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .padding(
                                        start = MainTheme.dimens.spacing16,
                                        top = MainTheme.dimens.spacing28,
                                        end = MainTheme.dimens.spacing16,
                                        bottom = MainTheme.dimens.spacing16
                                    )
                                    .constrainAs(containerList) {
                                        top.linkTo(parent.top)
                                    }
                            )
                        }

                        // Builds one row per device, read from updateList by index. No item keys
                        // are given, so rows are tracked by position only.
                        items(updateList.size, null, { null }) { index, ->
                            val item = updateList[index]
                            PelneTroCompactItem(title = item.deviceName)
                        }
                    }

                    PelneTroDoubleButtonDock(
                        modifier = Modifier.constrainAs(buttonDock) {
                            bottom.linkTo(parent.bottom)
                            start.linkTo(parent.start)
                            end.linkTo(parent.end)
                        },
                        primaryButton = {
                            PelneTroPrimaryButton(
                                text = stringResource(id = R.string.smartload_ota_update_dock_primary_button_label),
                                enabled = updateList.isNotEmpty(),
                                onClick = onInstall
                            )
                        },
                        tertiaryButton = {
                            // To hide tertiaryButton when hideTertiaryButton is true
                            if (!hideTertiaryButton) {
                                PelneTroTertiaryButton(
                                    text = stringResource(id = com.brabefen.luna.smartload.R.string.smartload_dock_secondary_button_label),
                                    onClick = onFinishActivity
                                )
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Only ObtainUpdateDeviceList changes the screen, and its list replaces the current one wholesale,
 * even when that list is empty. Every other view state is logged at debug level and dropped.
 */
fun handleViewState(stateList: MutableState<List<OtaAvailableDevice>>, viewState: WaOtaUpdateViewModel.ViewState) {
    when (viewState) {
        is WaOtaUpdateViewModel.ViewState.ObtainUpdateDeviceList -> {
            setUpdateList(stateList, viewState.list)
        }
        else -> log.debug("Types that do not need to be processed") // the other types are currently ignored
    }
}

/**
 * Reads the collected state's current value. It is called both during composition and inside the
 * effect.
 */
fun readViewModelResult(viewModelResultState: State<ViewModelResult<WaOtaUpdateViewModel.ViewState>>) =
    viewModelResultState.value

fun getUpdateList(stateList: MutableState<List<OtaAvailableDevice>>) = stateList.value

/**
 * Assigning a new list to the MutableState recomposes every reader of getUpdateList.
 */
fun setUpdateList(stateList: MutableState<List<OtaAvailableDevice>>, list: List<OtaAvailableDevice>) {
    stateList.value = list
}

/**
 * Only writes a debug log line. Nothing navigates or finishes here.
 */
fun onBackPressed() {
    log.debug("back handler at WaOtaUpdateListScreen")
}

/**
 * The route string must match a destination in the controller's graph for navigation to succeed.
 */
fun navigateToUpdating(controller: NavController) {
    controller.navigate("UPDATING")
}

@Composable
fun WaOtaUpdateListScreen(
    activityViewModel: WaOtaUpdateViewModel,
    controller: NavController = rememberNavController(),
    hideTertiaryButton: Boolean,
    onFinishActivity: () -> Unit
) {
    // Collecting here makes every new value the view model emits trigger recomposition of this
    // screen.
    val viewModelResultState: State<ViewModelResult<WaOtaUpdateViewModel.ViewState>> =
        activityViewModel.viewState.collectAsState()
    // Starts empty, so until the first success only the message shows and Install stays disabled.
    // The list survives recomposition but not leaving composition.
    val updateListState = remember { mutableStateOf(emptyList<OtaAvailableDevice>()) }
    LaunchedEffect(Unit) {
        activityViewModel.updateDeviceList
    }

    // Intercepting back button
    BackHandler {
        onBackPressed()
    }

    // Used as the effect key, so the effect restarts once per distinct result. An equal result
    // emitted again does not restart it.
    val viewModelResult = readViewModelResult(viewModelResultState = viewModelResultState)

    // Handling ViewModel Results
    LaunchedEffect(viewModelResult) {
        // Reads the state again inside the effect. At launch this is the same value that keyed it.
        when (val result = readViewModelResult(viewModelResultState = viewModelResultState)) {
            is ViewModelResult.Processing -> {
                log.debug("Processing")
            }

            is ViewModelResult.Success -> {
                // A success wraps a ViewState, which is passed on to handleViewState.
                handleViewState(
                    stateList = updateListState,
                    result.value
                )
            }

            is ViewModelResult.Failure -> {
                log.error("view model fail ${result.error}")
            }
        }
    }

    // Passes the current list snapshot down. The Install lambda captures the controller for
    // navigation.
    WaOtaUpdateListContent(
        updateList = getUpdateList(updateListState),
        onInstall = {
            navigateToUpdating(controller)
        },
        hideTertiaryButton, onFinishActivity
    )

    // Keyed on Unit, so the dispose block runs once, when this screen leaves composition, and not
    // on recompositions. It resets the view model on the way out.
    DisposableEffect(Unit) {
        onDispose {
            log.warn("WaOtaUpdateListScreen leave composition")
            activityViewModel.reset()
        }
    }
}
