/*
 * Shows the enrollment step of device onboarding. A stateful wrapper reads the product image URL
 * from the view model and passes everything to a stateless composable. The stateless screen
 * reports page view and exit to the onboarding event tracker, and lets the primary action through
 * only when NFC is on; otherwise it opens an alert offering to turn NFC on. Back navigation, from
 * both the top bar and the system back gesture, works only when isBackEnabled is true.
 */
package com.brabefen.luna.dot.enrollment.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventButtonPrimary
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventButtonSkip
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventTrigger
import com.brabefen.luna.dot.onboarding.YaleDotOnboardingEventTracker
import com.brabefen.luna.dot.onboarding.viewmodel.DotViewModel
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.ui.common.DynamicButtonInformationScreen
import com.pelnetro.design.composables.alerts.PelneTroAlert

/**
 * Collecting productImageUrl as state makes the screen recompose whenever the view model emits a
 * new URL; tracking always goes to the fixed tracker function here.
 */
@Composable
fun EnrollmentScreen(
    viewModel: DotViewModel,
    showSkip: Boolean,
    onNavigateBack: () -> Unit,
    onPrimaryButton: () -> Unit,
    onSkipOnboarding: () -> Unit,
    isNfcEnabled: () -> Boolean,
    enableNfc: () -> Unit,
    isBackEnabled: Boolean,
) {
    EnrollmentScreenStateless(
        productImageUrl = viewModel.productImageUrl.collectAsState().value,
        showSkip = showSkip,
        onNavigateBack = onNavigateBack,
        onPrimaryButton = onPrimaryButton,
        onSkipOnboarding = onSkipOnboarding,
        isNfcEnabled = isNfcEnabled,
        enableNfc = enableNfc,
        isBackEnabled = isBackEnabled,
        onTrackingEvent = YaleDotOnboardingEventTracker::onTrackingEvent
    )
}

@Composable
fun EnrollmentScreenStateless(
    productImageUrl: String = "",
    showSkip: Boolean,
    onNavigateBack: () -> Unit,
    onPrimaryButton: () -> Unit,
    onSkipOnboarding: () -> Unit,
    isNfcEnabled: () -> Boolean,
    enableNfc: () -> Unit,
    isBackEnabled: Boolean,
    onTrackingEvent: (TrackingEventTrigger) -> Unit,
) {
    // Dialog visibility lives in remembered state, so it survives recomposition but resets when
    // the screen leaves composition.
    val (isNfcDialogShown, setNfcDialogShown) = remember { mutableStateOf(false) }

    // Extracting the string values as since we are using them in different lambdas
    // we want them to be evaluated before hand so everything can have a reference to them.
    val pageName = stringResource(id = R.string.enrolmentTitleLabel)
    // Title and tracked page name share one string resource.
    val pageTitle = pageName
    val primaryButtonLabel = stringResource(id = R.string.next_button_label)
    // Null when skip is hidden, so the secondary button gets no label.
    val skipButtonText = if (showSkip) stringResource(R.string.skipOnboardingButton_title) else null

    // Page view is reported from the effect's onCreate callback and page exit from its onStop
    // callback.
    DisposableEffectWithLifecycle(
        onCreate = { onTrackingEvent(TrackingEventTrigger.PageView(pageName))  },
        onStop = { onTrackingEvent(TrackingEventTrigger.PageExit) }
    )

    // Passing onNavigateBack only when isBackEnabled gives the screen null otherwise, so it gets
    // no back action.
    DynamicButtonInformationScreen(
        infoMessage = stringResource(id = R.string.help_button_label),
        title = pageTitle,
        primaryButtonText = primaryButtonLabel,
        onNavigateBack = onNavigateBack.takeIf { isBackEnabled },
        secondaryButtonText = skipButtonText,
        showSecondaryButton = showSkip,
        onPrimaryButtonClick = {
            if (isNfcEnabled())  {
                onTrackingEvent(TrackingEventTrigger.ButtonClick(
                    TrackingEventButtonPrimary(buttonTitle = primaryButtonLabel)))
                onPrimaryButton()
            } else {
                // With NFC off, the click is neither tracked nor forwarded; the alert below takes
                // over.
                setNfcDialogShown(true)
            }
        },
        onSecondaryButtonClick = {
            if (showSkip) {
                // skipButtonText is non-null whenever showSkip is true, so orEmpty only guards the
                // type.
                onTrackingEvent(TrackingEventTrigger.ButtonClick(
                    TrackingEventButtonSkip(buttonTitle = skipButtonText.orEmpty())))
                onSkipOnboarding()
            }
        },
        imageUrl = productImageUrl
    )

    if (isNfcDialogShown){
        PelneTroAlert(
            title = stringResource(id = R.string.notifications_loggedOutNFC_title),
            message = stringResource(id = R.string.notifications_loggedOutNFC_body),
            confirmButtonText = stringResource(id = R.string.enable_button),
            dismissButtonText = stringResource(id = R.string.not_right_now),
            onDismiss = {
                setNfcDialogShown(false)
            },
            onConfirm = {
                if (isNfcEnabled()) {
                    // NFC is checked again at confirm time, so if it was switched on while the
                    // alert was up the flow continues, without a tracking event.
                    onPrimaryButton()
                } else {
                    // The user has to tap the primary button again after turning NFC on.
                    enableNfc()
                    setNfcDialogShown(false)
                }
            }
        )
    }

    // System back is still intercepted when disabled, so the gesture does nothing instead of
    // leaving the screen.
    BackHandler {
        if (isBackEnabled){
            onNavigateBack()
        }
    }
}
