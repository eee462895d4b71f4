/*
 * Shows the confirmation after a door position sensor is set up, with one button that hands the
 * sensor id and serial number to the caller's onContinue. The public screen takes the product
 * image from DoorPositionSensorViewModel. It wraps tracking so that every event is sent with the
 * DPS complete page name and id. SuccessContent reports a page view on resume, a page exit on
 * destroy, and a button click before running the continue action. Back presses are consumed.
 */
package com.brabefen.luna.doorpositionsensors.setup.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventButtonComplete
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventTrigger
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageTracking
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModel
import com.brabefen.luna.doorpositionsensors.setup.DoorPositionSensorEventTracker
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

@Composable
fun DoorPositionSensorSetupSuccessScreen(
    doorPositionSensorViewModel: DoorPositionSensorViewModel,
    doorPositionSensorId: String,
    doorPositionSensorSerialNumber: String,
    onContinue: ((doorPositionSensorId: String, serialNumber: String) -> Unit)
) {
    SuccessContent(
        productImageUrl = doorPositionSensorViewModel.productImageUrl.collectAsState().value,
        onActionButtonClick = {
            onContinue(doorPositionSensorId, doorPositionSensorSerialNumber)
        },
        onTrackEvent = {
            DoorPositionSensorEventTracker.onTrackingEvent(
                trackingEvent = it,
                pageEvent = PageTracking.DPS_COMPLETE_PAGE.value,
                pageEventId = EventId.DPS_COMPLETE_PAGE
            )
        }
    )


    BackHandler(enabled = true) {
        // Ignore back button
    }
}

@Composable
private fun SuccessContent(
    productImageUrl: String,
    onActionButtonClick: () -> Unit,
    onTrackEvent: (TrackingEventTrigger) -> Unit,
) {
    // The localized title serves as both the page-view name and the visible heading, so the
    // tracked name matches the text on screen.
    val title: String = stringResource(R.string.dps_added)
    val actionButton: String = stringResource(R.string.dps_add_to_dashboard_button)

    DisposableEffectWithLifecycle(
        onResume = {
            onTrackEvent(TrackingEventTrigger.PageView(title))
        },
        onDestroy = {
            onTrackEvent(TrackingEventTrigger.PageExit)
        },
    )
    SingleButtonInformationScreen(
        infoMessage = stringResource(R.string.setting_up_dps_title),
        title = title,
        primaryButtonText = actionButton,
        onPrimaryButtonClick = {
            onTrackEvent(
                TrackingEventTrigger.ButtonClick(
                    TrackingEventButtonComplete(
                        buttonName = actionButton
                    )
                )
            )
            onActionButtonClick()
        },
        productImageUrl = productImageUrl
    )
}
