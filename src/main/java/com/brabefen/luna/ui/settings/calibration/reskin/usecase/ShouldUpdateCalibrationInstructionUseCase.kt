/*
 * Decides whether a calibration step should refresh the on-screen instruction by checking it
 * against a fixed set of door, handle, lock and multi-turn steps. Any step not listed returns
 * false.
 */
package com.brabefen.luna.ui.settings.calibration.reskin.usecase

import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep
import com.brabefen.luna.model.calibration.calibrationstep.MultiTurnCalibrationStep
import javax.inject.Inject

class ShouldUpdateCalibrationInstructionUseCase @Inject constructor() {
    fun invoke(step: CalibrationStep): Boolean {
        // PromptForDoorSense and FlipupHandle are matched by type with is, so any instance of
        // those types counts; every other listed step is matched by equality against a single
        // value.
        return step is CalibrationStep.PromptForDoorSense ||
            step == CalibrationStep.ManualLock ||
            step == CalibrationStep.ManualUnlock ||
            step == CalibrationStep.MagnetometerDoorWideOpen ||
            step == CalibrationStep.MagnetometerDoorAjar ||
            step == CalibrationStep.MagnetometerDoorClosed ||
            step == CalibrationStep.SetHandlePositionOpened ||
            step == CalibrationStep.SetHandlePositionClosed ||
            step == CalibrationStep.LockCalibrationSuccess ||
            step == CalibrationStep.AutoMagnetomerCalibration ||
            step is MultiTurnCalibrationStep.FlipupHandle ||
            step == MultiTurnCalibrationStep.TurnClockWiseMax ||
            step == MultiTurnCalibrationStep.TurnCounterClockwiseMax ||
            step == MultiTurnCalibrationStep.SetUnlatchedAngle
    }
}
