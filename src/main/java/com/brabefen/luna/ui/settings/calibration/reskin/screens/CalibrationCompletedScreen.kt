/*
 * Shows the calibration-complete page by wrapping a single-button information screen in page
 * tracking. Its text and image come from the optional assets model. Back and continue clicks go to
 * the caller's callbacks and are then logged, and the button label depends on whether
 * onboardingType equals -1.
 */
package com.brabefen.luna.ui.settings.calibration.reskin.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import androidx.activity.compose.BackHandler
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.calibration.CalibrationPageEvent
import com.brabefen.luna.model.calibration.calibrationModels.CalibrationAssetsModel
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.ui.firstRun.onboarding.OnboardingType

/**
 * A null model gives an empty info message and no image, and a null onboardingType takes the else
 * label.
 */
@Composable
fun CalibrationCompletedScreen(
    @OnboardingType onboardingType: Int?,
    model: CalibrationAssetsModel?,
    onQuitClicked: () -> Unit,
    onContinueClicked: () -> Unit,
) {
    // The click lambda runs outside composition, where stringResource is unavailable, so the
    // context resolves the same id chosen for the label and the logged text matches it.
    val context = LocalContext.current

    // The empty handler swallows system back, so only the on-screen back icon quits.
    BackHandler { }

    TrackPage(
        CalibrationPageEvent.CompletePage(instructionText = model?.instructionText),
        trackDurationEventOnStop = CalibrationPageEvent::CompletePageDuration
    ) {
        // In both handlers the caller's callback runs before the analytics log.
        SingleButtonInformationScreen(
            title = stringResource(id = R.string.calibration_complete_title),
            infoMessage = model?.instructionText ?: "",
            showBackIcon = true,
            primaryButtonText = when(onboardingType) {
                // onboarding type -1 gets its own button text
                -1 -> stringResource(id = R.string.calibration_complete_btn_text)
                else -> stringResource(id = R.string.offline_calibration_headline_btn_text_complete)
            },
            onBackClick = {
                onQuitClicked()
                DeviceSetupAnalytic.log(
                    CalibrationPageEvent.CompletePageQuitClick
                )
            },
            onPrimaryButtonClick = {
                onContinueClicked()
                DeviceSetupAnalytic.log(
                    CalibrationPageEvent.CompletePageContinueClick(
                        context.getString(if (onboardingType == -1) R.string.calibration_complete_btn_text else R.string.offline_calibration_headline_btn_text_complete)
                    )
                )
            },
            productImageUrl = model?.image,
            productImageContentScale = ContentScale.Crop
        )
    }
}
