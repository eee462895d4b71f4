package com.brabefen.luna.model.calibration.calibrationstep

/**
 * One step of lock calibration (see CalibrationStepFactory for the order). doorSense tells
 * whether the step also calibrates the door sensor; the shared step objects have it set per run.
 */
sealed class CalibrationStep(var doorSense: Boolean) {
    class PrepareForCalibration(val lockCalibrationNeeded: Boolean) : CalibrationStep(false)
    object StoreAndClearAutoLock : CalibrationStep(false)
    class PromptForDoorSense(doorSense: Boolean) : CalibrationStep(doorSense)
    object ResetMagnetometer : CalibrationStep(false)
    object ManualLock : CalibrationStep(false)
    object ManualUnlock : CalibrationStep(false)
    object CompleteLockCalibration : CalibrationStep(false)
    object SetHandlePositionClosed : CalibrationStep(false)
    object SetHandlePositionOpened : CalibrationStep(false)
    object MagnetometerDoorClosed : CalibrationStep(true)
    object MagnetometerDoorAjar : CalibrationStep(true)
    object MagnetometerDoorWideOpen : CalibrationStep(true)
    object AutoMagnetomerCalibration : CalibrationStep(true)
    object CompleteMagnetometerCalibration : CalibrationStep(true)
    object ResetAutoLock : CalibrationStep(false)
    object TestCalibration : CalibrationStep(false)
    object LockCalibrationSuccess : CalibrationStep(false)
}
