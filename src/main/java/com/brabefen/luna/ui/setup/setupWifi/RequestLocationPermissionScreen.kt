/*
 * Asks for the Wi-Fi scanning permissions before Wi-Fi setup can continue. The stateful screen
 * owns the permission state and flags, and passes callbacks to a stateless content composable.
 * Tapping the primary button either continues at once or launches the system request. The request
 * callback sets a pending flag, and an effect keyed on that flag checks the outcome. A denial that
 * still offers no rationale shows an alert leading to the app settings. Analytics are logged only
 * when a tracking event is supplied.
 */
package com.brabefen.luna.ui.setup.setupWifi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.ui.common.PermissionCheckingType
import com.brabefen.luna.ui.main.house.PermissionDelegate
import com.brabefen.luna.utils.openAppSettings
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun RequestLocationPermissionScreen(
    onBackClicked: () -> Unit,
    onQuitClicked: () -> Unit,
    onContinueClicked: () -> Unit,
    onEnterManuallyClicked: () -> Unit,
    event: RequestLocationPermissionTrackingEvent? = null
) {
    val context = LocalContext.current
    // Controls the settings alert: set after a denial with no rationale, cleared by either alert
    // button.
    var rationaleShown by remember { mutableStateOf(false) }
    // Records, at the moment of each request, that the system did not ask for a rationale; read
    // after the dialog returns to tell a blocked request from an ordinary denial.
    var settingsPrompted by remember { mutableStateOf(false) }
    // Hands the dialog result from the permission callback to the LaunchedEffect below, since the
    // callback itself does no evaluation.
    var permissionRequestPending by remember { mutableStateOf(false) }
    val wifiPermissions = PermissionDelegate.wifiScanningPermissions(context)
    // The callback's per-permission result map is ignored; the combined state is read later in the
    // effect instead.
    val multiplePermissionsState = rememberMultiplePermissionsState(wifiPermissions) {
        permissionRequestPending = true
    }

    // Resolved once so the same strings serve as button labels and as analytics labels.
    val title = stringResource(R.string.wi_fi_network)
    val subtitle = stringResource(R.string.continue_)
    val text = stringResource(R.string.enter_manually)

    // Evaluates the result once the system permission dialog has returned
    LaunchedEffect(permissionRequestPending) {
        // The effect also runs on the first composition and after each reset to false, and this
        // guard makes those runs do nothing.
        if (permissionRequestPending) {
            if (multiplePermissionsState.allPermissionsGranted) {
                onContinueClicked()
            } else {
                // Example: no rationale before the request, so settingsPrompted is true; after a
                // denial there is still none, so the alert opens. If a rationale was due before
                // the request, settingsPrompted is false, no alert opens, and the next tap
                // requests again.
                if (settingsPrompted && !multiplePermissionsState.shouldShowRationale) {
                    rationaleShown = true
                }
            }
            // Resetting the key lets the next callback change it from false to true and restart
            // the effect; left true, a second result would not trigger a re-check.
            permissionRequestPending = false
        }
    }

    // When event is null, no page, exit or click analytics are logged.
    TrackPage(
        event?.pageViewEvent?.invoke(title),
        trackDurationEventOnStop = event?.let {
            { duration ->
                event.pageExitEvent(duration)
            }
        }
    ) {
        // Every state change and analytics call stays in this screen; the content only reports
        // taps.
        RequestLocationPermissionContent(
            title = title,
            subtitle = subtitle,
            text = text,
            showRationale = rationaleShown,
            onSettingsResult = {
                rationaleShown = false
                if (it) context.openAppSettings()
            },
            onBack = {
                event?.let { DeviceSetupAnalytic.log(it.backClickEvent) }
                onBackClicked()
            },
            onQuit = {
                event?.let { DeviceSetupAnalytic.log(it.quitClickEvent) }
                onQuitClicked()
            },
            onContinue = {
                event?.let { DeviceSetupAnalytic.log(it.continueClickEvent(subtitle)) }
                if (multiplePermissionsState.allPermissionsGranted) {
                    // Already granted, so no system dialog is shown and setup continues directly.
                    onContinueClicked()
                } else {
                    // Must be captured before launching, because the rationale state read in the
                    // effect reflects the outcome of this request.
                    settingsPrompted = !multiplePermissionsState.shouldShowRationale
                    multiplePermissionsState.launchMultiplePermissionRequest()
                }
            },
            onEnterManually = {
                event?.let { DeviceSetupAnalytic.log(it.enterManuallyClickEvent(text)) }
                onEnterManuallyClicked()
            }
        )
    }
}

/**
 * Draws the screen from its parameters alone and keeps no state, so all changes arrive as new
 * arguments.
 */
@Composable
private fun RequestLocationPermissionContent(
    title: String = "",
    subtitle: String = "",
    text: String = "",
    showRationale: Boolean,
    onSettingsResult: (Boolean) -> Unit,
    onBack: () -> Unit,
    onQuit: () -> Unit,
    onContinue: () -> Unit,
    onEnterManually: () -> Unit
) {
    // Offers to open the app settings when the permission can no longer be requested
    if (showRationale) {
        // The alert cannot be cancelled, so only its two buttons close it; both go through
        // onSettingsResult, which clears the flag, and only the primary one opens the app
        // settings.
        val permissionType = PermissionCheckingType.WifiScanning
        PelneTroAlert(
            title = permissionType.titleId?.let { stringResource(it) },
            text = permissionType.contentId?.let { stringResource(it) },
            icon = permissionType.icon,
            isCancelable = false,
            primaryButtonText = stringResource(2132082996),
            secondaryButtonText = stringResource(2132082931),
            onPrimaryButtonClick = { onSettingsResult(true) },
            onSecondaryButtonClick = { onSettingsResult(false) }
        )
    }
    // System back uses the same onBack as the top bar arrow, so the back analytic is logged either
    // way.
    BackHandler {
        onBack()
    }
    // Top bar carries back and quit, the bottom dock carries continue and manual entry, and the
    // body shows only the title text.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            PelneTroTopBar(
                title = stringResource(2132087641),
                leadingIcon = Icons.ARROW_LEFT.resId,
                onNavClick = onBack,
                trailingIcon = Icons.XMARK.resId,
                onTrailingClick = onQuit
            )
        },
        bottomBar = {
            PelneTroDoubleButtonDock(
                primaryButton = {
                    PelneTroPrimaryButton(
                        text = subtitle,
                        onClick = onContinue
                    )
                },
                secondaryButton = {
                    PelneTroSecondaryButton(
                        text = text,
                        onClick = onEnterManually
                    )
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title string is shown here as body text, while the top bar uses its own
            // resource.
            PelneTroParagraphMediumText(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(MainTheme.dimens.spacing16)
            )
        }
    }
}
