package com.brabefen.luna.ui.setup.reskin.installation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.brabefen.luna.utils.Error

/**
 * What the reskinned installation guide's page shows: the device's type, its product image or sensor
 * icon with a caption, the titles and button texts, loading and error, and the one-shot [event] the
 * page hands on (cleared by the view model's resetEvent).
 */
data class InstallationInstructionUiState(
    val installationInstructionType: InstallationInstructionReskinnedType? = null,
    val productImageUrl: String? = null,
    @DrawableRes val sensorIcon: Int? = null,
    val imageCaption: String? = null,
    @StringRes val heroTitle: Int? = null,
    @StringRes val titleTextId: Int? = null,
    @StringRes val primaryButtonText: Int? = null,
    @StringRes val defaultCallButtonText: Int? = null,
    val isLoading: Boolean = false,
    val errorData: Error? = null,
    val event: InstallationInstructionEvent? = null,
)
