/*
 * Shows the serial numbers of window actuators whose registration failed, with one button to retry
 * and one to leave. The screen composable asks the shared multi-device view model for the failed
 * list when it first enters composition, then watches the model's view state. When a successful
 * RegisterFailedSNList state arrives, the screen copies the list into local state and calls
 * sendSearchOff. The stateless content composable draws a heading and one error-marked row per
 * serial number above a two-button dock.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Named after the screen; records back presses, processing states and view model failures.
 */
private val logger: Logger = LoggerFactory.getLogger("WASetupRegisterDeviceFailedListScreen")

/**
 * Every parameter has a default, so the screen can be built with no arguments; the function
 * callback is passed on unchanged as the finish action.
 */
@Composable
fun WASetupRegisterDeviceFailedListScreen(model: WindowActuatorSetupMultiDeviceViewModel = viewModel(), controller: NavController = rememberNavController(), function: () -> Unit = {}) {
    val state = model.viewState.collectAsState()
    // Starts empty, so until data arrives only the heading is shown; remember keeps the list
    // across recompositions.
    val failedSNList = remember { mutableStateOf<List<String>>(emptyList()) }
    // Keyed on Unit, so the request runs once per entry into composition; the result comes back
    // through viewState rather than as a return value.
    LaunchedEffect(Unit) {
        model.getRegisterFailedSNList()
    }

    // The back action only writes a debug log.
    BackHandler { logger.debug("back handler at WASetupRegisterDeviceFailedListScreen") }

    val result = state.value

    // Keyed on the current state value, so the effect restarts each time the view state emits a
    // new value.
    LaunchedEffect(result) {
        when (val current = state.value) {
            is ViewModelResult.Processing -> logger.debug("Processing")
            is ViewModelResult.Success -> {
                val data = current.value
                when (data) {
                    is WindowActuatorSetupMultiDeviceViewModel.ViewState.RegisterFailedSNList -> {
                        failedSNList.value = data.list
                        // Runs on every RegisterFailedSNList emission, right after the list is
                        // stored.
                        model.sendSearchOff()
                    }

                    else -> {
                        // The view model is shared with other setup screens, so state types meant
                        // for those screens are ignored here.
                        logger.debug("Types that do not need to be processed")
                    }
                }
            }

            is ViewModelResult.Failure -> logger.error("view model fail ${current.error}")
        }
    }

    WASetupRegisterDeviceFailedListContent(
        failedSNList.value,
        {
            // With inclusive = false, MULTI_DEVICE_INTRO stays on the back stack as the top
            // destination. If that route is not on the stack, popBackStack returns false and the
            // screen stays put.
            controller.popBackStack("MULTI_DEVICE_INTRO", inclusive = false)
        },
        function
    )
}

@Composable
fun WASetupRegisterDeviceFailedListContent(failedSNList: List<String>, onTryAgain: () -> Unit, onFinishActivity: () -> Unit) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {},
            ) { paddingValues ->
                ConstraintLayout(
                    modifier = Modifier
                        .padding(paddingValues)
                        .fillMaxSize(),
                ) {
                    // listRef ties the scrolling list to the space above the dock that buttonRef
                    // places.
                    val (listRef, buttonRef) = createRefs()

                    LazyColumn(
                        modifier = Modifier.constrainAs(listRef) {
                            centerHorizontallyTo(parent)
                            top.linkTo(parent.top)
                            bottom.linkTo(buttonRef.top)
                            // Fills the height between the parent top and the dock top, so a long
                            // list scrolls above the buttons instead of running under them.
                            height = Dimension.fillToConstraints
                        },
                    ) {
                        item {
                            Box(
                                modifier = Modifier
                                    .padding(start = MainTheme.dimens.spacing16, top = MainTheme.dimens.spacing28, end = MainTheme.dimens.spacing16, bottom = MainTheme.dimens.spacing40)
                                    .constrainAs(listRef) {
                                        top.linkTo(parent.top)
                                    }
                            ) {
                                PelneTroParagraphMediumText(text = stringResource(R.string.window_actuator_setup_register_device_failed_1_title))
                            }
                        }

                        // Adds one row per entry, so duplicate serials appear twice and an empty
                        // list leaves only the heading.
                        for (serialNumber in failedSNList) {
                            item {
                                PelneTroCompactItem(
                                    title = serialNumber,
                                    icon = Icons.EXCLAMATION_CIRCLE.resId,
                                    iconColor = MainTheme.colors.error,
                                )
                            }
                        }
                    }

                    // Pinned to the bottom edge and spanning the full width; the list's bottom
                    // constraint depends on this position.
                    PelneTroDoubleButtonDock(
                        modifier = Modifier.constrainAs(buttonRef) {
                            bottom.linkTo(parent.bottom)
                            start.linkTo(parent.start)
                            end.linkTo(parent.end)
                        },
                        primaryButton = {
                            PelneTroPrimaryButton(
                                text = stringResource(R.string.generic_try_again),
                                onClick = onTryAgain,
                            )
                        },
                        secondaryButton = {
                            PelneTroTertiaryButton(
                                text = stringResource(R.string.window_actuator_setup_register_device_failed_2_button),
                                onClick = onFinishActivity,
                            )
                        },
                    )
                }
            }
        }
    }
}
