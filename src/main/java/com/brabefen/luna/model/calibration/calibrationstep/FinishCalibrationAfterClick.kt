package com.brabefen.luna.model.calibration.calibrationstep

import com.brabefen.luna.ui.settings.calibration.LockCalibrationActivity

/**
 * Behavior after the button of a calibration step is clicked on
 */
suspend fun finishCalibrationAfterClick(performer: CalibrationStepPerformer, activity: LockCalibrationActivity) {

    // The auto-lock duration is restored and awaited before leaving the screen. If it throws, the
    // back press never runs.
    if (performer.resetAutoLock) {
        performer.calibrator.resetAutoLockDuration()
    }
    activity.onBackPressedDispatcher.onBackPressed()
}
