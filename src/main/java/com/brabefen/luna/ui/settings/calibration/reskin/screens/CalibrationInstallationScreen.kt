package com.brabefen.luna.ui.settings.calibration.reskin.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.ContentScale
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.ui.settings.calibration.reskin.LockCalibrationReskinnedViewModel
import com.brabefen.luna.ui.settings.calibration.reskin.state.CalibrateState

/**
 * One calibration step the user does by hand: what to do, with its picture, and continue once
 * done. While the lock works on the step, a progress screen stands in its place.
 */
@Composable
fun CalibrationInstallationScreen(
    viewModel: LockCalibrationReskinnedViewModel,
    calibrateState: CalibrateState,
    title: String,
    instructionText: String,
    image: String?,
    buttonText: String,
    onQuitClicked: () -> Unit,
    onContinueClicked: () -> Unit,
) {
    if (calibrateState == CalibrateState.Working) {
        ProgressScreen(title = title, message = instructionText, productImageUrl = image, contentScale = ContentScale.Crop)
    } else {
        SingleButtonInformationScreen(
            title = title,
            infoMessage = instructionText,
            showCloseIcon = true,
            primaryButtonText = buttonText,
            onCloseClick = onQuitClicked,
            onPrimaryButtonClick = onContinueClicked,
            productImageUrl = image,
            productImageContentScale = ContentScale.Crop,
        )
    }
}
