/*
 * Drives the camera onboarding step that scans nearby Wi-Fi networks for the camera's access point
 * and turns each scan result into a progress, success or error screen. CameraWifiScanScreen starts
 * one scan on entry, collects the setup view model's view state and hands it to Content, which
 * picks what to show. A state carrying both an SSID and a BSSID is first stored on the onboarding
 * view model and then reported through onCameraFound. Every error screen offers the same retry
 * path: reset both view models, then scan again.
 */
package com.brabefen.luna.cameras.onboarding.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.cameras.cms.WebContentType
import com.brabefen.luna.cameras.cms.launchWebView
import com.brabefen.luna.cameras.onboarding.CameraOnboardViewModel
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel
import com.brabefen.luna.ui.setup.common.wifiProvision.wifiUtil.WifiScanManagerDelegate
import com.brabefen.luna.utils.RxWifiManager
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult

/**
 * Wifi Scan Screen
 *
 * Initiate a wifi scan to find the camera's access point SSID + BSSID
 */
@Composable
fun CameraWifiScanScreen(
    universalDeviceSetupViewModel: UniversalDeviceSetupViewModel,
    cameraOnboardViewModel: CameraOnboardViewModel,
    serialNumber: String,
    onCameraFound: (ssid: String, bssid: String) -> Unit,
    productImageUrl: String,
    onNavigateBack: () -> Unit
) {
    // Used by the first scan and captured by the retry and cleanup lambdas below, which pass it on
    // to the view models.
    val context = LocalContext.current

    // ---- Side Effects ----

    LaunchedEffect(Unit) {
        // Start looking for access points
        universalDeviceSetupViewModel.scanForWifiNetworks(
            context,
            serialNumber,
            true,
            true
        )
    }

    // ---- State ----
    val viewState = universalDeviceSetupViewModel.viewState.collectAsState()

    // Handle View Result
    val result = viewState.value
    // The serial number doubles as the macAddress that appears in error text and opens the help
    // page. The retry lambda clears the setup view model and the onboarding Wi-Fi state before
    // scanning, so the new scan starts from reset state.
    Content(
        result = result,
        onNavigateBack = onNavigateBack,
        macAddress = serialNumber,
        productImageUrl = productImageUrl,
        onCameraWifiSelected = { ssid, bssid ->
            cameraOnboardViewModel.setCameraNetworkDetails(
                ssid = ssid,
                bssid = bssid
            )
            onCameraFound(ssid, bssid)
        },
        onResetAndScan = {
            universalDeviceSetupViewModel.reset()
            cameraOnboardViewModel.resetWifiProvisionState()
            universalDeviceSetupViewModel.scanForWifiNetworks(context, serialNumber, true, true)
        },
        onCleanUp = {
            cameraOnboardViewModel.cleanUp(context)
        }
    )
}

// ============================================================================================================
// Screen Composables
// ============================================================================================================

@Composable
private fun Content(
    result: ViewModelResult<UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState>,
    productImageUrl: String?,
    onCameraWifiSelected: (ssid: String, bssid: String) -> Unit,
    onNavigateBack: () -> Unit,
    macAddress: String,
    onResetAndScan: () -> Unit,
    onCleanUp: () -> Unit
) {
    // Local state holder used for showing waiting screen
    var wifiFound by remember { mutableStateOf<Boolean?>(null) }

    // ---- Screen Init ----

    when (result) {

        is ViewModelResult.Processing -> WifiScanProcessingScreen(
            productImageUrl = productImageUrl
        )

        is ViewModelResult.Success -> {
            // Only WifiNetworksFound changes wifiFound; any other success state leaves the
            // remembered value as it was, so the screen keeps what the last found state decided,
            // or the progress screen if none has arrived yet.
            when (val state = result.value) {
                is UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState.WifiNetworksFound -> {
                    val ssid = state.wifiDeviceSSID
                    val bssid = state.wifiDeviceBSSID
                    // Both values must be present; a state with only one of them counts as not
                    // found.
                    if (ssid != null && bssid != null) {
                        // Setting true keeps the progress screen up while the callback moves on.
                        // LaunchedEffect keyed on Unit runs the callback once for as long as this
                        // branch stays in composition, even across recompositions.
                        wifiFound = true
                        // Found wifi network details! Complete and pass back out via callback
                        LaunchedEffect(Unit) { onCameraWifiSelected(ssid, bssid) }
                    } else {
                        // For example, a WifiNetworksFound with an SSID but a null BSSID lands
                        // here. The error screen below then gets a null error, so neither specific
                        // check in WifiScanErrorScreen matches and the generic access-point
                        // message is shown.
                        wifiFound = false
                    }
                }
                else -> { }
            }

            // If processing has finished and we couldnt find the details
            if (wifiFound == false) {
                WifiScanErrorScreen(
                    error = null,
                    macAddress = macAddress,
                    onCleanUp = onCleanUp,
                    onResetAndScan = onResetAndScan,
                    onNavigateBack = onNavigateBack
                )
            }

            // Display loading screen until either we have found details or failed to have found them
            else if (wifiFound == null || wifiFound == true) {
                WifiScanProcessingScreen(
                    productImageUrl = productImageUrl
                )

            }
        }
        is ViewModelResult.Failure -> WifiScanErrorScreen(
            error = result.error,
            macAddress = macAddress,
            onCleanUp = onCleanUp,
            onResetAndScan = onResetAndScan,
            onNavigateBack = onNavigateBack
        )
    }
}

/**
 * Picks one of three error layouts from the failure. All three send back to cleanup, the primary
 * button to reset-and-scan and the retry button to onNavigateBack; only the location and generic
 * layouts add a secondary button.
 */
@Composable
private fun WifiScanErrorScreen(
    error: ViewModelException?,
    onCleanUp: () -> Unit,
    onResetAndScan: () -> Unit,
    onNavigateBack: () -> Unit,
    macAddress: String
) {
    val context = LocalContext.current

    // A null error, as passed for a found state without full details, makes both cause and tag
    // null and falls through to the generic branch.
    val cause = error?.cause
    // Checked first, so an RxWifiManagerError cause with error code 0 shows this message even when
    // the tag would also match the location case.
    if (cause is RxWifiManager.RxWifiManagerError && cause.errorCode == 0) {

        ErrorScreen(
            title = stringResource(R.string.wifiScreen_permissions_errorScreen_title),
            subtitle = stringResource(R.string.wifiScreen_permissions_errorScreen_body),
            showBottomBarButton = true,
            showSecondaryActionButton = false,
            showSecondaryButton = false,
            buttonTitleRes = stringResource(R.string.generic_button_understood),
            onClickBackBtn = onCleanUp,
            onPrimaryButtonClick = onResetAndScan,
            onClickRetryBtn = onNavigateBack

        )
    } else if (error?.tag == WifiScanManagerDelegate.WifiScanErrorType.LOCATION_DISABLED) {

        // The only layout whose secondary button leaves the app, sending the user to the system
        // location settings.
        ErrorScreen(
            title = stringResource(R.string.wifiScreen_permissions_errorScreen_title),
            subtitle = stringResource(R.string.wifiScreen_permissionsLocation_errorScreen_body),
            showBottomBarButton = true,
            showSecondaryActionButton = false,
            showSecondaryButton = true,
            buttonTitleRes = stringResource(R.string.generic_button_understood),
            tertiaryButtonText = stringResource(R.string.wifiScreen_permissionsLocation_errorScreen_help),
            onClickBackBtn = onCleanUp,
            onPrimaryButtonClick = onResetAndScan,
            onClickRetryBtn = onNavigateBack,
            onSecondaryButtonClick = {
                openLocationSettings(context)
            }
        )
    } else {
        // Generic Failure
        ErrorScreen(
            title = stringResource(R.string.wifiScreen_permissions_errorScreen_title),
            subtitle = stringResource(R.string.wifiScreen_error_accessPoint_errorScreen_body, macAddress),
            showBottomBarButton = true,
            showSecondaryActionButton = false,
            showSecondaryButton = true,
            buttonTitleRes = stringResource(R.string.generic_button_understood),
            tertiaryButtonText = stringResource(R.string.wifiScreen_error_accessPoint_errorScreen_help),
            onClickBackBtn = onCleanUp,
            onPrimaryButtonClick = onResetAndScan,
            onClickRetryBtn = onNavigateBack,
            onSecondaryButtonClick = {
                openCameraHelpPage(web = context, serialNumber = macAddress)
            }
        )
    }
}

private fun openLocationSettings(context: Context) {
    // ACTION_LOCATION_SOURCE_SETTINGS opens the system location settings screen; the context comes
    // from the composable's LocalContext.
    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
}

private fun openCameraHelpPage(web: Context, serialNumber: String) {
    // Opens the web content for the camera-not-broadcasting case, keyed by the same serial number
    // that the generic error text shows.
    web.launchWebView(
        serialNumber = serialNumber,
        contentType = WebContentType.CameraNotBroadcasting
    )
}

@Composable
private fun WifiScanProcessingScreen(
    productImageUrl: String?
) {
    // Shared by the Processing result and by a Success that is still waiting for a found network
    // or has already reported one.
    ProgressScreen(
        title = stringResource(R.string.wifiScreen_progress_title),
        subtitle = stringResource(R.string.cameraSetup_progressScreen_body),
        productImageUrl = productImageUrl
    )
}
