/*
 * Runs the window actuator OTA update screen. On first composition it asks the view model to start
 * updating. It then copies each Success PrepareDeviceList state into three local lists: devices to
 * update, updated and failed. A GotoFail state sets a flag instead. Three derived flags turn these
 * counts into outcomes: all failed or GotoFail, a mix of failures and successes covering every
 * device, or all updated. Any outcome stops monitoring, and full success navigates to
 * UPDATE_COMPLETE. The failure flags go to WaOtaUpdatingContent, and leaving composition clears
 * the update in the view model.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.animation.Transition
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.ota.OtaStatusDetail
import com.brabefen.luna.windowactuators.ota.viewmodel.WaOtaUpdateViewModel
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.launch
import kotlin.math.min
import org.slf4j.LoggerFactory

/**
 * Used by the back callback and the result handler, which write only debug and error messages.
 */
private val logger = LoggerFactory.getLogger("WaOtaUpdatingScreen")

/**
 * All screen state is held locally. Each new PrepareDeviceList replaces the three lists as a
 * whole, so the counts always match the latest view state and never add up across updates.
 */
@Composable
fun WaOtaUpdatingScreen(
    activityViewModel: WaOtaUpdateViewModel,
    controller: NavController = rememberNavController(),
    onFinishActivity: () -> Unit
) {
    val viewModelResultState = activityViewModel.viewState.collectAsState()
    // All devices scheduled for update; its size is the total used by every derived flag and by
    // the progress hint.
    val updateList = remember { mutableStateOf(emptyList<OtaStatusDetail>()) }
    val updatedList = remember { mutableStateOf(emptyList<OtaStatusDetail>()) }
    val failedList = remember { mutableStateOf(emptyList<OtaStatusDetail>()) }
    // Set by GotoFail and never reset here, so once true, isFinished stays true for as long as
    // this screen is composed.
    val failFlag = remember { mutableStateOf(false) }

    // True when every scheduled device failed (for example 3 of 3) or when GotoFail arrived. The
    // non-empty check keeps the empty starting list from counting as finished.
    val isFinished by remember {
        derivedStateOf {
            (failedList.value.size == updateList.value.size && updateList.value.isNotEmpty()) || failFlag.value
        }
    }
    // Needs some but not all devices to have failed, with every device accounted for. With 3
    // scheduled, 1 failed and 2 updated this is true; with 1 failed, 1 updated and one pending it
    // is false.
    val isPartialFailure by remember {
        derivedStateOf { failedList.value.size < updateList.value.size && failedList.value.isNotEmpty() && (failedList.value.size + updatedList.value.size == updateList.value.size) }
    }

    // With 3 scheduled and 3 updated this is true; the non-empty check avoids 0 == 0 at startup.
    val isAllUpdated by remember {
        derivedStateOf(
            calculation = {
                updatedList.value.size == updateList.value.size && updatedList.value.isNotEmpty()
            }
        )
    }

    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the update is requested once per entry into composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        // start the OTA update
        activityViewModel.updateDevices(true)
    }

    // stop monitoring once the OTA has reached a final state
    LaunchedEffect(isFinished, isPartialFailure, isAllUpdated) {
        // The effect restarts whenever any flag changes, so stopOtaMonitoring can be called more
        // than once as the flags change.
        if (isFinished || isPartialFailure || isAllUpdated) {
            activityViewModel.stopOtaMonitoring()
        }
    }

    // Only the all-updated outcome navigates; failure outcomes stay on this screen and are shown
    // by WaOtaUpdatingContent.
    LaunchedEffect(isAllUpdated) {
        if (isAllUpdated) {
            controller.navigate("UPDATE_COMPLETE")
        }
    }

    // Remembered so BackHandler gets the same lambda across recompositions; it only writes a debug
    // log.
    val onBackPressed: () -> Unit = remember {
        {
            logger.debug("back handler at WaOtaUpdatingScreen")
        }
    }
    BackHandler(onBack = onBackPressed)

    val result = viewModelResultState.value
    // Keyed on the collected value, so each new result restarts the effect, while a result equal
    // to the previous one does not.
    LaunchedEffect(key1 = result) {
        when (val state = viewModelResultState.value) {
            is ViewModelResult.Processing -> logger.debug("Processing")
            is ViewModelResult.Success -> {
                when (val viewState = state.value) {
                    is WaOtaUpdateViewModel.ViewState.PrepareDeviceList -> {
                        // The three lists are replaced together from one view state, so the
                        // derived flags never mix counts from different updates.
                        updateList.value = viewState.updateList
                        updatedList.value = viewState.updatedList
                        failedList.value = viewState.failedList
                    }

                    is WaOtaUpdateViewModel.ViewState.GotoFail -> {
                        failFlag.value = true
                    }

                    else -> logger.debug("Types that do not need to be processed")
                }
            }

            is ViewModelResult.Failure -> logger.error("view model fail ${state.error}")
        }
    }

    // The hint is empty until the device list arrives. Its position is updated plus failed plus
    // one, capped at the total. With 3 devices, 1 updated and 0 failed it shows 2 of 3; once all 3
    // are done, min(3, 4) keeps it at 3.
    WaOtaUpdatingContent(
        loadingHint = if (updateList.value.isEmpty()) "" else pluralStringResource(
            R.plurals.wa_ota_update_hint,
            updateList.value.size,
            min(
                updateList.value.size,
                updatedList.value.size + failedList.value.size + 1
            ),
            updateList.value.size
        ),
        onContinue = onFinishActivity,
        onTryAgain = remember(scope, controller) {
            {
                scope.launch {
                    NavigateLaunchEffect(controller)
                }
            }
        },
        onFinishActivity = onFinishActivity,
        failedDeviceList = failedList.value,
        finished = isFinished,
        partialFailure = isPartialFailure
    )
    // region DISPOSE EFFECT
    DisposableEffect(Unit) {
        // Runs when the screen leaves composition and tells the view model to clear the update.
        onDispose {
            activityViewModel.clearUpdate()
        }
    }
    // endregion
}

/**
 * Emits three pieces in order: the progress surface, the error screen and the animated
 * failed-device list. All of them share the same try-again and finish callbacks.
 */
@Composable
fun WaOtaUpdatingContent(
    loadingHint: String,
    onContinue: () -> Unit,
    onTryAgain: () -> Unit,
    onFinishActivity: () -> Unit,
    failedDeviceList: List<OtaStatusDetail>,
    finished: Boolean,
    partialFailure: Boolean
) {
    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = {
                UpdatingSurfaceContent(loadingHint = loadingHint, onBack =onContinue)
            }
        )
    }

    // The close button shows only when finished, and the subtitle's plural form is chosen by the
    // number of failed devices.
    ErrorScreen(
        title = stringResource(R.string.wa_group_ota_updates_title),
        subtitle = pluralStringResource(
            R.plurals.wa_ota_update_failed_hint,
            failedDeviceList.size
        ),
        showCloseButton = finished,
        primaryButtonText = stringResource(R.string.btn_try_again),
        secondaryButtonText = stringResource(R.string.btn_done),
        showSecondaryButton = true,
        onPrimaryButtonClick = onTryAgain,
        onSecondaryButtonClick = onFinishActivity
    )

    // Only device names are passed down, so the list content does not depend on OtaStatusDetail.
    WaOtaFailedListContentAnimated(
        visible = partialFailure,
        failedDeviceList = failedDeviceList.map {
            it.deviceName
        },
        onTryAgain = onTryAgain,
        onFinishActivity = onFinishActivity
    )
}

@Composable
fun WaOtaFailedListContentAnimated(
    visible: Boolean,
    failedDeviceList: List<String>,
    onTryAgain: () -> Unit,
    onFinishActivity: () -> Unit
) {
    // Enters when partialFailure becomes true and exits when it turns false, using the shared
    // vertical transitions.
    AnimatedVisibility(
        visible = visible,
        enter = Transition.defaultVerticalEnterTransition,
        exit = Transition.defaultVerticalExitTransition
    ) {
        WaOtaFailedListContent(
            failedDeviceList = failedDeviceList,
            onTryAgain = onTryAgain,
            onFinishActivity = onFinishActivity
        )
    }
}

/**
 * Wraps the failed-device list in the app theme and a full-size surface, passing both actions
 * through unchanged.
 */
@Composable
internal fun WaOtaFailedListContent(
    failedDeviceList: List<String>,
    onTryAgain: () -> Unit,
    onFinishActivity: () -> Unit
) {
    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = {
                FailedListSurfaceContent(
                    failedDeviceList = failedDeviceList,
                    onTryAgain = onTryAgain,
                    onFinishActivity = onFinishActivity
                )
            }
        )
    }
}
