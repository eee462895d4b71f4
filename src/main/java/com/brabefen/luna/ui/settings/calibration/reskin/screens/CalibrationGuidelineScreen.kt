/*
 * Shows the first calibration step as a two-button information screen: a fixed heading, the
 * server's instruction text and picture, Continue as the main action, the installation guide as
 * the second, and back quitting the flow.
 */
package com.brabefen.luna.ui.settings.calibration.reskin.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.calibration.calibrationModels.CalibrationAssetsModel
import com.brabefen.luna.ui.common.DoubleButtonInformationScreen
import com.brabefen.luna.ui.settings.calibration.reskin.LockCalibrationReskinnedViewModel

/** Before the door sensor is calibrated: check it is fitted (the guide shows how), then continue. */
@Composable
fun CalibrationGuidelineScreen(
    viewModel: LockCalibrationReskinnedViewModel,
    model: CalibrationAssetsModel?,
    onQuitClicked: () -> Unit,
    onInstallationGuideClicked: () -> Unit,
    onContinueClicked: () -> Unit,
) {
    // Before the assets arrive (model is null), the message falls back to empty text and no image
    // URL is passed, so the screen can still draw.
    DoubleButtonInformationScreen(
        title = stringResource(R.string.lock_calibration_heading),
        message = model?.instructionText ?: "",
        productImageUrl = model?.image,
        primaryButtonText = stringResource(R.string.reg_continue_btn_text),
        secondaryButtonText = stringResource(R.string.lock_installation_guide),
        onPrimaryButtonClick = onContinueClicked,
        onSecondaryButtonClick = onInstallationGuideClicked,
        onNavigateBack = onQuitClicked,
    )
}
