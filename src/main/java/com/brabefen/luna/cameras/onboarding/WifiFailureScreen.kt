/*
 * Shows the Wi-Fi setup failure screen for a failure type read from a navigation argument, with
 * retry, help and quit actions. Retry resets both the camera onboarding and universal setup view
 * models and then pops back to the scan_for_Camera route. Help opens a web view for the serial
 * number, and quit calls onBack.
 */
package com.brabefen.luna.cameras.onboarding

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.cameras.cms.WebContentType
import com.brabefen.luna.cameras.cms.launchWebView
import com.brabefen.luna.ui.common.universal.setup.WiFiSetupFailureScreen
import com.brabefen.luna.ui.common.universal.setup.WifiFailureType
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel

class WifiFailureScreen(
    private val model: CameraOnboardViewModel,
    private val setupViewModel: UniversalDeviceSetupViewModel,
    private val controller: NavHostController,
    private val serialNumber: String,
    private val onBack: () -> Unit,
) {
    @Composable
    fun Content(
        animatedVisibilityScope: AnimatedVisibilityScope,
        navBackStackEntry: NavBackStackEntry,
    ) {
        val context = LocalContext.current

        // The fallback applies only when the entry has no arguments bundle. A bundle that lacks
        // the key makes getInt return 0, which is then passed to WifiFailureType.from.
        val failureCode = navBackStackEntry.arguments?.getInt("wifi.failure.type.arg")
            ?: WifiFailureType.WIFI_OTHER_ERROR.value
        val wifiFailureType = WifiFailureType.from(failureCode)

        WiFiSetupFailureScreen(
            failureType = wifiFailureType,
            onTryAgain = { resetAndPopToScan(model, setupViewModel, controller) },
            onGetHelp = { openFailureHelp(context, serialNumber) },
            showRetryDialog = true,
            onUserQuitAction = onBack,
            messageProvider = { WifiFailureMessageProvider.failureMessage(it) },
        )
    }

    private fun openFailureHelp(context: Context, serialNumber: String) {
        launchWebView(context, serialNumber, WebContentType.WifiProvisioningFailure)
    }
    private fun resetAndPopToScan(
        cameraViewModel: CameraOnboardViewModel,
        universalViewModel: UniversalDeviceSetupViewModel,
        controller: NavHostController,
    ) {
        // Both resets run before the pop, so the scan destination comes back to cleared state
        // instead of the failed attempt's.
        cameraViewModel.resetWifiProvisionState()
        universalViewModel.reset()
        // With inclusive set to false, scan_for_Camera stays on the stack and only the screens
        // above it are removed. If that route is not on the stack, popBackStack returns false and
        // nothing is popped.
        controller.popBackStack(
            route = "scan_for_Camera",
            inclusive = false
        )
    }
}
