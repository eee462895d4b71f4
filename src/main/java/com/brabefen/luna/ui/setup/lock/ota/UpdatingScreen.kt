/*
 * Shows the lock firmware update while it runs and hands control back through callbacks once it
 * ends. UpdatingScreen observes three LiveData streams from LockUpdateViewModel: the update state,
 * the progress percent and the device resources for the header image. Each state change either
 * flips a local checking flag or calls exactly one of the outcome callbacks. The flag also picks
 * which analytics page and duration events are tracked. UpdatingContent draws a spinner while
 * checking, then a progress bar and a warning.
 */
package com.brabefen.luna.ui.setup.lock.ota

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.brabefen.luna.R
import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.lock.ota.OtaPageEvent
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.setup.lock.LockUpdateViewModel
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.KeepScreenOn
import com.brabefen.luna.utils.valueOrNull
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressBar
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.MainTheme

@Composable
fun UpdatingScreen(
    viewModel: LockUpdateViewModel,
    onUpdateNotRequired: () -> Unit,
    onUpdateCompleted: () -> Unit,
    onUpdateFailed: (OtaError) -> Unit
) {
    // Each observeAsState value is null until its LiveData first emits, so every reader below
    // handles null.
    val deviceResourcesResult = viewModel.serialNumberForHeaderImage.observeAsState()
    val fwUpdateState = viewModel.currentFWUpdateState.observeAsState()
    val progressPercent = viewModel.currentProgress.observeAsState()
    // Starts as true so the spinner and checking title show before the view model reports any
    // state.
    var checking by remember { mutableStateOf(true) }

    // Keyed on the state value, the block reruns only when the state changes, so a callback is not
    // called again while the same state is still current.
    LaunchedEffect(fwUpdateState.getFirmwareUpdateState()) {
        when (fwUpdateState.getFirmwareUpdateState()) {
            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_CHECKING_FOR_UPDATE -> checking = true
            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_UPDATING_FW -> checking = false
            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_UPDATE_NOT_REQUIRED -> onUpdateNotRequired()
            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_UPDATE_FINISHED_WITH_SUCCESS -> onUpdateCompleted()
            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_BLUETOOTH_CONNECTION_ERROR -> onUpdateFailed(
                OtaError.NoBluetoothConnectionError
            )

            // Both failure states map to the same error, so the caller cannot tell them apart.
            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_OTA_FAILED_WITH_ERROR,
            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_OTA_FAILED_MODULE_NOT_REGISTERED -> onUpdateFailed(
                OtaError.UnableUpdateFirmwareError
            )

            LockUpdateViewModel.Companion.FirmwareUpdateState.STATE_UPDATE_FINISHED_WITH_ERROR -> onUpdateFailed(
                OtaError.UnknownError
            )

            // Null means no state has been emitted yet, so nothing happens and the checking flag
            // keeps its initial true.
            null -> {}
        }
    }

    val event = if (checking) OtaPageEvent.CheckingPage else OtaPageEvent.UpdatingPage
    // Rebuilt whenever checking flips, so the lambda given to TrackPage always builds the duration
    // event for the current phase: CheckingPageDuration while checking, UpdatingPageDuration
    // after.
    val durationEvent: (Double) -> Event.DurationEvent = remember(checking) {
        { duration ->
            if (checking) OtaPageEvent.CheckingPageDuration(duration) else OtaPageEvent.UpdatingPageDuration(duration)
        }
    }

    // The checking flag is passed as resetKey, so the page tracking is tied to the phase being
    // shown.
    TrackPage(
        trackEventOnResume = event,
        trackDurationEventOnStop = durationEvent,
        resetKey = checking
    ) {
        val deviceResources = deviceResourcesResult.getDeviceResourcesResult()
        // Any null along the chain (no result yet, a result without a value, or missing image
        // URLs) leaves the URL null.
        val productImageUrl = deviceResources?.valueOrNull()?.mainImageUrls?.productImage
        // A missing progress value counts as 0. The percent is then scaled to a fraction, so 45
        // becomes 0.45 and 100 becomes 1.0.
        val progress = progressPercent.getProgressPercent() ?: 0

        UpdatingContent(
            productImageUrl = productImageUrl,
            checking = checking,
            progressValue = progress / 100f
        )
    }
}

/**
 * Stateless rendering of the update screen. Everything it shows comes from its three parameters.
 */
@Composable
fun UpdatingContent(
    productImageUrl: String?,
    checking: Boolean,
    progressValue: Float
) {
    // Keeps the display awake for as long as this content is in composition, which covers both the
    // checking and the updating phase.
    KeepScreenOn()
    // Back navigation is blocked while the update is running.
    BackHandler { ignoreBack() }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            PelneTroTopBar(stringResource(id = if (checking) R.string.lock_setup_checking_for_updates else R.string.lock_setup_firmware_has_been_updated))
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(it),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ProductImage(productImage = productImageUrl)
            // The spinner has no progress value, so progressValue is only used in the updating
            // branch.
            if (checking) {
                PelneTroProgressSpinner(
                    modifier = Modifier.padding(top = MainTheme.dimens.spacing20),
                    contentDescription = stringResource(id = R.string.loading_progress)
                )
            } else {
                PelneTroProgressBar(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = MainTheme.dimens.spacing16,
                            end = MainTheme.dimens.spacing16,
                            top = MainTheme.dimens.spacing48
                        ),
                    progress = progressValue,
                    text = stringResource(id = R.string.lock_setup_updated_progress)
                )
                PelneTroParagraphMediumText(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = MainTheme.dimens.spacing16,
                            end = MainTheme.dimens.spacing16,
                            top = MainTheme.dimens.spacing20
                        ),
                    text = stringResource(id = R.string.lock_setup_warning_not_removed_from_door),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * These three State helpers only return the state's current value; each may be null.
 */
private fun State<AuResult<DeviceResourcesResponse>?>.getDeviceResourcesResult(): AuResult<DeviceResourcesResponse>? {
    return value
}

private fun State<LockUpdateViewModel.Companion.FirmwareUpdateState?>.getFirmwareUpdateState(): LockUpdateViewModel.Companion.FirmwareUpdateState? {
    return value
}

private fun State<Int?>.getProgressPercent(): Int? {
    return value
}

/**
 * The empty body makes the BackHandler consume back presses with no effect.
 */
private fun ignoreBack() { }
