/*
 * Shows a progress screen while the window actuator OTA view model checks for updates, then either
 * navigates on by the check's result or offers retry and leave buttons. On first composition the
 * check starts, and the view model's viewState flow is collected as Compose state. Each new result
 * re-runs an effect that navigates by route string on success or sets a local failure flag. That
 * flag picks which screen WaOtaCheckUpdateContent draws, and the view model is reset when this
 * screen leaves composition.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.ota.viewmodel.WaOtaUpdateViewModel

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * File-level logger shared by both composables, named after the screen rather than the class.
 */
private val logger: Logger = LoggerFactory.getLogger("WaOtaCheckUpdateScreen")

@Preview
@Composable
fun WaOtaCheckUpdateContent(
    finalizeVisible: Boolean = false,
    onFinishCheckUpdate: () -> Unit = {},
    onFinishScreen: () -> Unit = {}
) {
    val coroutineScope = rememberCoroutineScope()

    // finalizeVisible false means the check is still running; true means it failed and the error
    // screen is drawn.
    if (!finalizeVisible) {
        ProgressScreen(
            title = stringResource(com.brabefen.luna.R.string.ota_ui_title_available_updates),
            subTitle = stringResource(com.brabefen.luna.R.string.ota_ui_message_check_available_updates)
        )
    } else {
        // In this branch showPrimaryButton is always true, because finalizeVisible already is, so
        // retry appears whenever the error does.
        ErrorScreen(
            title = stringResource(com.brabefen.luna.R.string.generic_error_title),
            message = stringResource(com.brabefen.luna.R.string.ota_ui_check_updates_failed_body),
            primaryButtonText = stringResource(com.brabefen.luna.R.string.ota_ui_check_updates_retry),
            secondaryButtonText = stringResource(com.brabefen.luna.R.string.ota_ui_leave_update),
            showPrimaryButton = finalizeVisible,
            showSecondaryButton = true,
            onPrimaryButtonClick = onFinishCheckUpdate,
            onSecondaryButtonClick = onFinishScreen
        )
    }
}

@Composable
fun WaOtaCheckUpdateScreen(
    activityViewModel: WaOtaUpdateViewModel,
    controller: NavController = rememberNavController(),
    onFinishActivity: () -> Unit
) {

    val viewModelResult by activityViewModel.viewState.collectAsState()
    // Held across recompositions only; it starts false each time the screen enters composition.
    var checkUpdateFail by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // The block passed here only logs.
    BackHandler {
        logger.debug("back handler at WaOtaCheckUpdateScreen")
    }

    // A Unit key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit){
        activityViewModel.checkingForUpdates()
    }

    // Keyed on the result, so it re-runs only when the value changes; for example, Processing
    // followed by Success(GotoUpdateList) navigates to "UPDATES_AVAILABLE".
    LaunchedEffect(viewModelResult) {
        when (val v = viewModelResult) {
            is ViewModelResult.Processing -> logger.debug("WaOtaCheckUpdateScreen Processing")
            is ViewModelResult.Success -> {
                val state = v.value
                when (state) {
                    is WaOtaUpdateViewModel.ViewState.GotoUpdateComplete -> controller.navigate("UPDATE_COMPLETE")
                    is WaOtaUpdateViewModel.ViewState.GotoUpdateList -> controller.navigate("UPDATES_AVAILABLE")
                    is WaOtaUpdateViewModel.ViewState.GotoUpdating -> controller.navigate("UPDATING")
                    else -> logger.debug("Types that do not need to be processed")
                }
            }
            is ViewModelResult.Failure -> {
                logger.error("WaOtaCheckUpdateScreen " +
                        "view model fail ${v.error}")
                // Setting this recomposes the content into the error screen.
                checkUpdateFail = true
            }
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            logger.warn("WaOtaCheckUpdateScreen leave composition")
            // Runs whenever this screen leaves composition, so a later visit starts from a reset
            // view model.
            activityViewModel.reset()
        }
    }

    // checkUpdateFail switches between the progress and error screens; the error screen's cancel button is always shown
    // and calls onFinishActivity.
    WaOtaCheckUpdateContent(checkUpdateFail, onFinishCheckUpdate = {
        coroutineScope.launch {
            // Hide the error screen briefly before retrying the check
            checkUpdateFail = false
            // The pause is 400 ms.
            delay(400)
            activityViewModel.checkingForUpdates()
        }
    }, onFinishScreen = onFinishActivity)
}
