package com.brabefen.luna.cameras.onboarding

import com.brabefen.luna.ui.common.universal.setup.WifiFailureType

/** A camera Wi-Fi provisioning failure; [failureType] picks the failure screen shown. */
class CameraWifiProvisioningError(
    reason: WifiFailureType,
    message: String? = null,
) : Exception(message) {
    val failureType: WifiFailureType = reason
}
