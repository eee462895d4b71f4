/*
 * Shows the shared install-instructions screen and sends every exit (next step, start using, quit
 * and closed) to the single onClose callback. The installation-guide button opens a web view
 * chosen by the camera type derived from the serial number.
 */
package com.brabefen.luna.cameras.onboarding

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import com.brabefen.luna.cameras.cms.WebContentType
import com.brabefen.luna.cameras.cms.launchWebView
import com.brabefen.luna.keypads.installInstructions.views.UniversalInstallInstructionsScreen
import com.brabefen.luna.model.doorbell.Doorbell

class InstallInstructionsScreen(
    private val serialNumber: String,
    private val onClose: () -> Unit,
) {
    @Composable
    fun Content(
        animatedVisibilityScope: AnimatedVisibilityScope,
        navBackStackEntry: NavBackStackEntry,
    ) {
        // The context is captured during composition because the guide is launched from a click
        // lambda, and LocalContext can only be read inside a composable.
        val context = LocalContext.current

        UniversalInstallInstructionsScreen(
            shouldShowInstructions = true,
            onOpenInstallationGuide = {
                launchInstallationGuide(context, serialNumber)
            },
            onGoToNextStep = onClose,
            onStartUsingDevice = onClose,
            onQuitSetup = onClose,
            onSetupClosed = onClose
        )
    }

    private fun launchInstallationGuide(context: Context, serialNumber: String) {
        // Unlike the other onboarding screens, this web view is keyed by camera type rather than
        // by the raw serial number.
        val cameraType = Doorbell.CameraType.fromSerialNumber(serialNumber)
        launchWebView(context, cameraType, WebContentType.InstallationGuide)
    }
}
