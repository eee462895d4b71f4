/*
 * Shows the intro step of a multi-device window actuator setup, with an illustration, a continue
 * button that navigates to the device-check route and a quit button that asks for confirmation
 * before finishing the activity. It also watches the view model's state: a successful result
 * carrying a web-page intent is passed to onIntent, and then the view model is reset. Whether the
 * quit dialog is showing is local remembered state. The system back press is intercepted and only
 * logged.
 */
package com.brabefen.luna.windowactuators.setup.view

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.common.DynamicButtonInformationScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("WASetupMultiDeviceIntroScreen")

private val illustrationSize: Dp = 240.dp

@Composable
fun WASetupMultiDeviceIntroScreen(
    activityViewModel: WindowActuatorSetupMultiDeviceViewModel,
    controller: NavController = rememberNavController(),
    onFinishActivity: () -> Unit,
    onIntent: (Intent) -> Unit = {},
) {
    // Remembered, so the flag survives recomposition but starts false again whenever the screen
    // re-enters composition.
    val isQuitDialogShown = remember { mutableStateOf(false) }

    val viewState by activityViewModel.viewState.collectAsState()
    val viewResult = viewState
    // Keyed on the collected state, so the effect restarts only when a new, unequal state object
    // arrives; an equal value does not run it twice.
    LaunchedEffect(viewResult) {
        // A local val is needed because a delegated property cannot be smart-cast, and the
        // branches below read value or error from the narrowed type.
        val state = viewState
        when (state) {
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
            }
            is ViewModelResult.Success -> {
                handleViewState(onIntent, activityViewModel, state.value)
            }
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${state.error}")
            }
        }
    }

    // The back press is consumed here and only logged, so the screen offers no back action of its
    // own.
    BackHandler {
        onBackPressed()
    }

    DynamicButtonInformationScreen(
        title = stringResource(R.string.text_wa_setup_welcome_multiple_device),
        infoMessage = stringResource(R.string.text_wa_setup_screen_description_multiple_device),
        content = {
            Image(
                painter = painterResource(R.drawable.vic_smart_home_window_actuators_modes_auto),
                contentDescription = "",
                modifier = Modifier.size(illustrationSize)
            )
        },
        primaryButtonText = stringResource(R.string.common_button_text_continue),
        secondaryButtonText = stringResource(R.string.common_quit),
        showSecondaryButton = true,
        onSecondaryButtonClick = { isQuitDialogShown.value = true },
        onPrimaryButtonClick = {
            controller.navigate("MULTI_DEVICE_DEVICE_CHECK")
        },
    )

    // Both dialog buttons clear the flag; only onQuit goes on to finish the activity.
    if (isQuitDialogShown.value) {
        QuitConfirmationAlertDialog.Compose(type = QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
            onCancel = { isQuitDialogShown.value = false },
            onQuit = {
                isQuitDialogShown.value = false
                onFinishActivity()
            })
    }
}

/**
 * Only the WebPageIntent state causes an action; every other state is logged and ignored.
 */
private fun handleViewState(
    onIntent: (Intent) -> Unit,
    testModel: WindowActuatorSetupMultiDeviceViewModel,
    it: WindowActuatorSetupMultiDeviceViewModel.ViewState,
) {
    when (it) {
        is WindowActuatorSetupMultiDeviceViewModel.ViewState.WebPageIntent -> {
            onIntent(it.intent)
            // reset is called only after the intent has been handed to onIntent.
            testModel.reset()
        }
        else -> {
            logger.debug("Types that do not need to be processed")
        }
    }
}

private fun onBackPressed() {
    logger.debug("back handler at WASetupMultiDeviceIntroScreen")
}
