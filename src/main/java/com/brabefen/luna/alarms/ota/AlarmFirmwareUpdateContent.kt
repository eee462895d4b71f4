/*
 * Renders the firmware update screen from the view model's state and from two states that the host
 * activity supplies. An effect keyed on the processing state reports a finished check or a started
 * update back to the activity. The status line, the device list and the update button are all
 * derived from the same state, and updateStartedState takes precedence over it. The done button
 * runs the sequence for leaving the screen.
 */
package com.brabefen.luna.alarms.ota

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.brabefen.luna.alarms.hub_setup.SubscriptionsEventBus
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.utils.viewmodel.successOrNull
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

/**
 * The alarm system's firmware update screen: it shows the check for updates, lists the
 * devices waiting for one and starts the update; "done" leaves (to the subscription offer after a
 * new alarm's setup, then to the house when the screen was opened from setup or the dashboard).
 */
@Composable
fun AlarmFirmwareUpdateContent(
    alarmFirmwareUpdateActivity: AlarmFirmwareUpdateActivity,
    updateStartedState: State<Boolean>,
    deviceResourcesState: State<ViewModelResult<DeviceResourcesResponse>>,
    onFirmwareUpdateAvailable: (Boolean) -> Unit,
    onFirmwareUpdateStarted: (Boolean) -> Unit,
) {
    val viewModel = alarmFirmwareUpdateActivity.firmwareUpdateViewModel
    val state by viewModel.state.collectAsState()
    // Keyed on processingState, so each callback fires once per transition, not on every
    // recomposition. A null availability reports false, the same as a check that found nothing.
    LaunchedEffect(state.processingState) {
        when (state.processingState) {
            AlarmFirmwareViewState.ProcessingState.CHECKING_FOR_UPDATES_SUCCESS ->
                onFirmwareUpdateAvailable(state.isFirmwareUpdateAvailable == true)
            AlarmFirmwareViewState.ProcessingState.TRIGGER_UPDATE_SUCCESS -> onFirmwareUpdateStarted(true)
            else -> Unit
        }
    }
    // The order of steps matters. The subscription offer opens only if the alarm was just set up
    // and a subscriptions URL is known. Next, the stack is cleared to the house when
    // navigateToDashboard is set. finish runs in every case.
    val onDone = {
        if (SubscriptionsEventBus.alarmRecentlySetup.value && SubscriptionsEventBus.fullSubscriptionsUrl.value.isNotEmpty()) alarmFirmwareUpdateActivity.openSubscriptions()
        if (alarmFirmwareUpdateActivity.navigateToDashboard) alarmFirmwareUpdateActivity.clearStackToHouse()
        alarmFirmwareUpdateActivity.finish()
    }
    // updateStartedState overrides every processing state. Once the activity reports a started
    // update, the screen keeps showing updating, even if a later check moves the view model's
    // state elsewhere.
    val status = when {
        updateStartedState.value -> stringResource(R.string.common_updating)
        else -> when (state.processingState) {
            AlarmFirmwareViewState.ProcessingState.IDLE,
            AlarmFirmwareViewState.ProcessingState.CHECKING_FOR_UPDATES_LOADING -> stringResource(R.string.check_for_updates)
            AlarmFirmwareViewState.ProcessingState.CHECKING_FOR_UPDATES_ERROR,
            AlarmFirmwareViewState.ProcessingState.TRIGGER_UPDATE_ERROR -> stringResource(R.string.firmware_update_failed)
            AlarmFirmwareViewState.ProcessingState.TRIGGER_UPDATE_LOADING,
            AlarmFirmwareViewState.ProcessingState.TRIGGER_UPDATE_SUCCESS -> stringResource(R.string.common_updating)
            AlarmFirmwareViewState.ProcessingState.CHECKING_FOR_UPDATES_SUCCESS ->
                if (state.isFirmwareUpdateAvailable == true) stringResource(R.string.generic_firmware_update_available)
                else stringResource(R.string.dfu_fwu_firmware_up_to_date_title)
        }
    }
    Column(Modifier.fillMaxSize()) {
        PelneTroTopBar(title = stringResource(R.string.firmware_update))
        // An empty image URL is passed while the resources load or when they fail.
        ProductImage(imageUrl = deviceResourcesState.value.successOrNull()?.mainImageUrls?.productImage.orEmpty())
        Column(Modifier.weight(1f).padding(16.dp)) {
            Text(text = status)
            state.devicesToUpdate.forEach { Text(text = "${it.name} (${it.location})") }
        }
        // The button appears only after a successful check finds updates and before an update
        // starts. Pressing it moves processingState to TRIGGER_UPDATE_LOADING, which hides the
        // button again.
        val updateOffered = !updateStartedState.value && state.isFirmwareUpdateAvailable == true &&
            state.processingState == AlarmFirmwareViewState.ProcessingState.CHECKING_FOR_UPDATES_SUCCESS
        if (updateOffered) {
            PelneTroPrimaryButton(text = stringResource(R.string.firmware_update), onClick = { viewModel.triggerUpdate() })
        }
        PelneTroPrimaryButton(text = stringResource(R.string.done), onClick = onDone)
    }
}
