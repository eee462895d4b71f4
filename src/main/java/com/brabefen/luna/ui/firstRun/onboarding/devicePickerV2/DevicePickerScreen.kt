/*
 * Shows a device-picker list for the given key, taken from the view model's LiveData, and records
 * setup-flow analytics for this page. A successful result draws a top bar, a subtitle header and
 * one row per option. A failure only logs an error, and a missing result draws nothing. Picking a
 * row pushes a Destination onto the view model's destinationStack before onItemClicked runs, and
 * back or the arrow pops that stack again. A lifecycle hook logs page exposure on create and page
 * duration on pause, so each pause adds a duration event.
 */
package com.brabefen.luna.ui.firstRun.onboarding.devicePickerV2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.setupDevicesEvent.SetupDevicesFlowAnalytic
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventTrackingModel
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageTracking
import com.brabefen.luna.model.devicePicker.DevicePickerOptionsModel
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.ui.firstRun.onboarding.newDevicePicker.OnboardNewDeviceRepository
import com.brabefen.luna.ui.firstRun.onboarding.newDevicePicker.OnboardNewDeviceViewModel
import com.brabefen.luna.ui.setup.reskin.usecase.ShowInstallationOptionalUseCase
import com.brabefen.luna.utils.AuResult
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.Dispatchers

import org.slf4j.Logger

/**
 * The logger is nullable so callers such as the preview can pass null; the failure branch then
 * logs nothing.
 */
@Composable
fun DevicePickerScreen(
    key: String,
    onNavigateBack: () -> Unit,
    onExit: () -> Unit,
    onItemClicked: (DevicePickerOptionsModel) -> Unit,
    onboardNewDeviceViewModel: OnboardNewDeviceViewModel,
    logger: Logger?
) {
    // The two function references are handed to the lifecycle helper unchanged: the exposure event
    // is sent on create, and a duration event on every pause.
    DisposableEffectWithLifecycle(
        onCreate = ::logEventsPageExposure,
        onPause = ::logEventsPageDuration
    )
    // observeAsState with no initial value yields null until the LiveData emits, which is the null
    // branch of the when below.
    val pickerLiveData = onboardNewDeviceViewModel.getDevicePickerData(key)
        .observeAsState()
    // Only three cases exist: Success renders, Failure logs, and null (no value yet) renders
    // nothing.
    when (val pickerData = pickerLiveData.value) {
        is AuResult.Success -> {
            // A null title or subtitle becomes an empty string, so the top bar and the header
            // always receive a String.
            val title = pickerData.value.title ?: ""
            val subtitle = pickerData.value.subtitle ?: ""
            // The options may be null; then the list holds only the subtitle header.
            val pickerOptionsList = pickerData.value.options

            MainTheme {
                Surface(modifier = Modifier.fillMaxWidth()) {
                    Scaffold(
                        topBar = {
                            PelneTroTopBar(
                                title = title,
                                navigationIcon = Icons.ARROW_LEFT.resId,
                                onNavClick = remember(onboardNewDeviceViewModel, onNavigateBack) {
                                    {
                                        // The top-bar arrow logs only a back click, through
                                        // navigateBack.
                                        navigateBack(onboardNewDeviceViewModel, onNavigateBack)
                                    }
                                },
                                action = Icons.XMARK.resId,
                                onTrailingClick = remember(onExit) {
                                    {
                                        // The quit event is logged before onExit runs, so it is
                                        // recorded before the screen is left.
                                        logQuitClick()
                                        onExit()
                                    }
                                }
                            )
                        }
                    ) { paddingValues ->
                        LazyColumn(
                            modifier = Modifier
                                .padding(paddingValues)
                                .fillMaxWidth()
                        ) {
                            // The subtitle header is the first list item, so it scrolls together
                            // with the options.
                            item {
                                PelneTroSectionHeader(subtitle)
                            }
                            pickerOptionsList?.let {
                                items(pickerOptionsList) {
                                    // An option with null text gets no row at all, so it can never
                                    // be clicked or pushed onto the stack.
                                    it.text?.let { text ->
                                        PelneTroListItem(
                                            titleText = text,
                                            actionOnClick = remember(
                                                text,
                                                onboardNewDeviceViewModel,
                                                subtitle,
                                                it,
                                                onItemClicked
                                            ) {
                                                {
                                                    // Log, push, then call back: the stack already holds
                                                    // the pick when onItemClicked navigates. For
                                                    // example, picking "Door Lock" under subtitle
                                                    // "Locks" with a null destination pushes
                                                    // Destination("Door Lock", "Locks", "null"), with
                                                    // the literal string "null" in place of the missing
                                                    // destination.
                                                    logSelectDevice(it)
                                                    onboardNewDeviceViewModel.destinationStack.add(
                                                        OnboardNewDeviceViewModel.Destination(
                                                            text,
                                                            subtitle,
                                                            it.destination ?: "null"
                                                        )
                                                    )
                                                    onItemClicked(it)
                                                }
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // System back follows the same path as the arrow. It is
                // registered only once data has loaded, so back is not intercepted here while
                // loading or after a failure.
                BackHandler {
                    navigateBack(onboardNewDeviceViewModel, onNavigateBack)
                }
            }
        }
        is AuResult.Failure -> {
            // No UI is shown for a failure; only this message is logged when a logger is present.
            logger?.error("Error Fetching device Picker Data due to ${pickerData.error}")
        }
        null -> Unit
    }
}

/**
 * Every log function below sends to the CHOOSE_YOUR_DEVICE_PAGE tracking model and sets
 * flowIdTracking; they differ only in event id and extra flags.
 */
private fun logBackClick() {
    SetupDevicesFlowAnalytic.logSetupMetric(
        setupDevicesEventModel = PageTracking.CHOOSE_YOUR_DEVICE_PAGE.value,
        eventTrackingModel = EventTrackingModel(eventId = EventId.CHOOSE_YOUR_DEVICE_BACK_CLICK).also {
            it.flowIdTracking = true
        }
    )
}

private fun logQuitClick() {
    SetupDevicesFlowAnalytic.logSetupMetric(
        setupDevicesEventModel = PageTracking.CHOOSE_YOUR_DEVICE_PAGE.value,
        eventTrackingModel = EventTrackingModel(eventId = EventId.CHOOSE_YOUR_DEVICE_QUIT_CLICK).also {
            it.flowIdTracking = true
        }
    )
}

/**
 * Sent before the destination is pushed, for any row that was rendered.
 */
private fun logSelectDevice(optionsModel: DevicePickerOptionsModel) {
    SetupDevicesFlowAnalytic.logSetupMetric(
        setupDevicesEventModel = PageTracking.CHOOSE_YOUR_DEVICE_PAGE.value,
        eventTrackingModel = EventTrackingModel(eventId = EventId.CHOOSE_YOUR_DEVICE_NAME_CLICK).also {
            it.flowIdTracking = true
            // The device name is the option's text, which is non-null here because rows without
            // text are never drawn.
            it.deviceName = optionsModel.text
        }
    )
}

/**
 * startPage marks this event as the opening of the page, the counterpart to the duration event
 * sent on pause.
 */
private fun logEventsPageExposure(){
    SetupDevicesFlowAnalytic.logSetupMetric(
        setupDevicesEventModel = PageTracking.CHOOSE_YOUR_DEVICE_PAGE.value,
        eventTrackingModel = EventTrackingModel(
            eventId = EventId.CHOOSE_YOUR_DEVICE_PAGE
        ).also { it.startPage = true; it.flowIdTracking = true }
    )
}

private fun logEventsPageDuration(){
    SetupDevicesFlowAnalytic.logSetupMetric(
        setupDevicesEventModel = PageTracking.CHOOSE_YOUR_DEVICE_PAGE.value,
        eventTrackingModel = EventTrackingModel(
            eventId = EventId.CHOOSE_YOUR_DEVICE_PAGE_DURATION
        ).also {
            it.flowIdTracking = true
            // durationTracking flags this event as the duration measurement for the page rather
            // than a click.
            it.durationTracking = true
        }
    )
}

// Logs the back click and drops the last picked destination before leaving the screen.
private fun navigateBack(
    onboardNewDeviceViewModel: OnboardNewDeviceViewModel,
    onNavigateBack: () -> Unit
) {
    logBackClick()
    // pop is called only when the stack has an entry, so going back with nothing picked still
    // reaches onNavigateBack.
    if (!onboardNewDeviceViewModel.destinationStack.empty()) {
        onboardNewDeviceViewModel.destinationStack.pop()
    }
    // The caller's navigation runs last, after the stack no longer holds this screen's pick.
    onNavigateBack()
}

@Preview
@Composable
private fun DevicePickerPreview() {
    // The preview builds a real view model from a new repository, the IO dispatcher and the use
    // case; with no logger, a failed load shows nothing here.
    DevicePickerScreen(
        key = "brabefen-locks",
        onItemClicked = {},
        onNavigateBack = {},
        onExit = {},
        onboardNewDeviceViewModel = OnboardNewDeviceViewModel(
            OnboardNewDeviceRepository(),
            Dispatchers.IO,
            ShowInstallationOptionalUseCase()
        ),
        logger = null
    )
}
