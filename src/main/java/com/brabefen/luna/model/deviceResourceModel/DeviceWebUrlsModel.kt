package com.brabefen.luna.model.deviceResourceModel

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The web pages (guides, troubleshooting) the server lists for a device. */
@Parcelize
data class DeviceWebUrlsModel(
    val lockInstallationGuideUrl: String? = null,
    val hostLockInstallationGuideUrl: String? = null,
    val doorSenseInstallationGuideUrl: String? = null,
    val dpsInstallationGuideUrlTilt: String? = null,
    val dpsInstallationGuideUrlMagnet: String? = null,
    val lockModuleInstallationGuideUrl: String? = null,
    val lockModuleRegistrationGuideUrl: String? = null,
    val keypadInstallationGuideUrl: String? = null,
    val keypadSetupModeTroubleShooting: String? = null,
    val entryCodeFailsToUnlockDoor: String? = null,
    val learnMoreUrl: String? = null,
) : Parcelable
