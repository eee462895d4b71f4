/*
 * Calibration steps for multi-turn locks, as a sealed subtype of CalibrationStep.
 */
package com.brabefen.luna.model.calibration.calibrationstep

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
sealed class MultiTurnCalibrationStep(doorSense: Boolean) : CalibrationStep(doorSense) {
    object SetUnlatchedAngle : MultiTurnCalibrationStep(false)
    object ResetZeroReferenceAngle : MultiTurnCalibrationStep(false)
    object TurnClockWiseMax : MultiTurnCalibrationStep(false)
    object TurnCounterClockwiseMax : MultiTurnCalibrationStep(false)
    /**
     * Unlike the four singletons, each FlipupHandle is a new instance, so each use can carry its
     * own doorSense value.
     */
    class FlipupHandle(doorSense: Boolean = false) : MultiTurnCalibrationStep(doorSense)
}
