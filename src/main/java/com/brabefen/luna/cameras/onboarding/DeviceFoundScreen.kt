/*
 * Shows the intro screen for a device found during onboarding, filling it from the setup-resources
 * response and the given serial number. The primary button opens the registration_entry route on
 * the supplied NavHostController, and dismissing the setup calls onBack.
 */
package com.brabefen.luna.cameras.onboarding

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.R as SR
import com.brabefen.luna.alarms.common.DeviceIntroScreen
import com.brabefen.luna.cameras.cms.WebContentType
import com.brabefen.luna.cameras.cms.launchWebView
import com.brabefen.luna.model.SetupResourcesResponse

class DeviceFoundScreen(
    private val response: SetupResourcesResponse?,
    private val serialNumber: String,
    private val productImage: String,
    private val title: String,
    private val controller: NavHostController,
    private val onBack: () -> Unit
) {
    @Composable
    fun Content(
        animatedVisibilityScope: AnimatedVisibilityScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        val context = LocalContext.current
        // A null response or missing fields fall back to empty text. In that case the device type
        // is blank and the description is only the registration instructions, formatted with the
        // serial number.
        DeviceIntroScreen(
            productImageUrl = productImage,
            title = title,
            deviceType = response?.appDevices?.publicName ?: "",
            deviceIntroDescription = response?.publicIntroductionText.orEmpty() + stringResource(SR.string.device_intro_registration_instructions, serialNumber),
            onPrimaryButtonClicked = { navigateToRegistration(controller) },
            onDismissSetup = onBack,
            serialNumber = serialNumber,
        )
    }
    private fun openDeviceHelp(context: Context, serialNumber: String) {
        launchWebView(context, serialNumber, WebContentType.DeviceFound)
    }
    private fun navigateToRegistration(controller: NavHostController) {
        // Plain navigate pushes registration on top of this screen instead of replacing it, so
        // going back from registration returns here.
        controller.navigate("registration_entry")
    }
}
