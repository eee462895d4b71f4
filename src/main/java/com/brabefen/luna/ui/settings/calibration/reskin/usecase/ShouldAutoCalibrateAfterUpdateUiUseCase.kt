/*
 * Returns true only for the lock-calibration-success and automatic magnetometer steps; every other
 * step, including multi-turn ones, yields false.
 */
package com.brabefen.luna.ui.settings.calibration.reskin.usecase

import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep
import javax.inject.Inject

class ShouldAutoCalibrateAfterUpdateUiUseCase @Inject constructor() {
    fun invoke(step: CalibrationStep): Boolean {
        return step == CalibrationStep.LockCalibrationSuccess ||
            step == CalibrationStep.AutoMagnetomerCalibration
    }
}
