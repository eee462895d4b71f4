package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.Composable
import com.brabefen.luna.model.doorbell.Doorbell

// Integrations for a doorbell camera with no-op callbacks.
internal val CameraIntegrationsDoorbellPreview: @Composable () -> Unit = {
    CameraIntegrations(
        cameraType = Doorbell.CameraType.EagleDoorbell,
        isCameraArmed = true,
        isSystemArmed = true,
        isCameraArmMode = false,
        isLunaConnected = true,
        isArmLoading = false,
        isIntegrityLoading = false,
        onArmStateRequested = {},
        onIntegrityStateRequested = {},
        onDismiss = {},
    )
}
