package com.brabefen.luna.ui.setup.reskin.lock

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * What the lock setup's begin screen shows: the lock's ids, its product image or the interconnect
 * module's picture, the loading text, the setup description and buttons once the setup resources
 * are in, an error, and the one-shot [event] that hands on to registration or to resetting locks.
 */
data class LockSetupReskinnedUiState(
    val supportUrl: String = "",
    val serialNumber: String? = null,
    val universalDeviceId: String? = null,
    val hostHardwareId: String? = null,
    val showLoading: Boolean = false,
    @StringRes val loadingMessage: Int? = null,
    val brandedImageUrl: String? = null,
    @DrawableRes val interconnectModuleImage: Int? = null,
    val failedToRegisterMessage: String? = null,
    val startingSetupMessage: String? = null,
    val showSetupContent: Boolean = false,
    @StringRes val callToActionTextResId: Int? = null,
    @StringRes val titleResId: Int? = null,
    val showAdditionalInfo: Boolean = false,
    val error: LockSetupReskinnedError? = null,
    val event: LockSetupReskinnedEvent? = null,
)
