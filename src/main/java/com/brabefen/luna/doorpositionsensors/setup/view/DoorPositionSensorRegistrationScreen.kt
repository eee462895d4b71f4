/*
 * Shows the first page of door position sensor setup, with a product image, a button that moves on
 * to device scanning, and back and close icons. The screen composable reads the image URL from the
 * view model and passes callbacks to a stateless content composable. That composable holds a flag
 * for the quit-confirmation alert. Every analytics call goes through one private trackEvent
 * function, which tags each trigger with the begin page's identifiers. The small private helpers
 * pair each tracking call with its state change or navigation.
 */
package com.brabefen.luna.doorpositionsensors.setup.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventButtonPrimary
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventButtonQuit
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventTrigger
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageTracking
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModel
import com.brabefen.luna.doorpositionsensors.setup.DoorPositionSensorEventTracker
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.pelnetro.design.composables.alerts.PelneTroAlert

@Composable
fun DoorPositionSensorRegistrationScreen(
    controller: NavController = rememberNavController(),
    doorPositionSensorViewModel: DoorPositionSensorViewModel,
    onClose: () -> Unit,
    onNavigateBack: () -> Unit
) {
    // collectAsState makes the screen recompose whenever the view model publishes a new image URL,
    // so the image updates without any other trigger.
    val imageUrl = doorPositionSensorViewModel.productImageUrl.collectAsState()
    DoorPositionSensorRegistrationContent(
        imageUrl = imageUrl.value,
        onScanDevice = { controller.navigate("SCAN_DEVICE") },
        onClose = onClose,
        onNavigateBack = onNavigateBack,
        trackEvent = ::trackEvent
    )
    // The enabled argument is false, so this handler does not intercept system back presses.
    BackHandler(false) { onNavigateBack() }
}

@Composable
fun DoorPositionSensorRegistrationContent(
    imageUrl: String,
    onScanDevice: () -> Unit,
    onClose: () -> Unit,
    onNavigateBack: () -> Unit,
    trackEvent: (TrackingEventTrigger) -> Unit
) {
    // The subtitle string is used twice: as the description in page-view events and as the info
    // message shown on screen.
    val screenName = stringResource(R.string.setup_dps_begin_screen_subtitle)
    val primaryButtonText = stringResource(R.string.setup_dps_begin_navigation_label)

    // remember keeps the alert flag across recompositions; the close icon sets it to true, and
    // both alert buttons set it back to false.
    var isAlertVisible by remember { mutableStateOf(false) }

    // A page view is logged on each resume, so coming back to the screen logs it again; the exit
    // event is sent when the screen is destroyed.
    DisposableEffectWithLifecycle(
        onResume = { trackPageView(trackEvent, screenName) },
        onDestroy = { trackPageExit(trackEvent) }
    )

    // The alert is only composed while the flag is true, so its four strings are looked up only
    // then.
    if (isAlertVisible) {
        val title = stringResource(R.string.setup_modality_info_alert_single_button_quit_alert_title)
        val body = stringResource(R.string.setup_modality_info_alert_single_button_quit_alert_body)
        val cancelText = stringResource(R.string.setup_modality_info_alert_quit_alert_cancel_button_label)
        val confirmText = stringResource(R.string.setup_modality_info_alert_quit_alert_confirm_button_label)

        PelneTroAlert(
            title = title,
            message = body,
            cancelText = cancelText,
            onDismiss = { dismissAlert(setAlertVisible = { isAlertVisible = it }) },
            confirmText = confirmText,
            onConfirm = { onQuitClicked(trackEvent, onClose, setAlertVisible = { isAlertVisible = it }) }
        )
    }

    val title = stringResource(R.string.dps_setup_begin_title)
    SingleButtonInformationScreen(
        title = title,
        infoMessage = screenName,
        showCloseIcon = true,
        showBackIcon = true,
        primaryButtonText = primaryButtonText,
        onCloseClick = { isAlertVisible = true },
        onBackClick = onNavigateBack,
        onPrimaryButtonClick = { onPrimaryButtonClicked(trackEvent, primaryButtonText, onScanDevice) },
        productImageUrl = imageUrl
    )
}

private fun trackPageView(trackEvent: (TrackingEventTrigger) -> Unit, screenName: String) {
    trackEvent(TrackingEventTrigger.PageView(descriptionText = screenName))
}

private fun trackPageExit(trackEvent: (TrackingEventTrigger) -> Unit) {
    trackEvent(TrackingEventTrigger.PageExit)
}

private fun dismissAlert(setAlertVisible: (Boolean) -> Unit) {
    setAlertVisible(false)
}

private fun onQuitClicked(
    trackEvent: (TrackingEventTrigger) -> Unit,
    onClose: () -> Unit,
    setAlertVisible: (Boolean) -> Unit
) {
    // The quit click is tracked first, then the alert is hidden, and only then does onClose leave
    // the flow.
    trackEvent(TrackingEventTrigger.ButtonClick(trackingEventButton = TrackingEventButtonQuit))
    setAlertVisible(false)
    onClose()
}

private fun onPrimaryButtonClicked(
    trackEvent: (TrackingEventTrigger) -> Unit,
    primaryButtonText: String,
    onNavigateToScanDevice: () -> Unit
) {
    // The label shown on the button is sent as its title, so the tracked value follows whichever
    // localized string is displayed.
    trackEvent(
        TrackingEventTrigger.ButtonClick(
            trackingEventButton = TrackingEventButtonPrimary(buttonTitle = primaryButtonText)
        )
    )
    onNavigateToScanDevice()
}

private fun trackEvent(eventTrigger: TrackingEventTrigger) {
    // Each event from this screen carries the begin page's tracking value and event ID, so the
    // tracker files it under this page.
    DoorPositionSensorEventTracker.onTrackingEvent(
        trackingEvent = eventTrigger,
        pageEvent = PageTracking.DPS_BEGIN_PAGE.value,
        pageEventId = EventId.DPS_BEGIN_PAGE
    )
}
