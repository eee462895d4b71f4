package com.brabefen.luna.ui.settings.calibration.reskin.state

/** Where the calibration stands: each screen the user is shown, or work going on between them. */
sealed class CalibrateState {
    /** Getting the lock, its calibration texts and its Bluetooth link ready. */
    data object Initializing : CalibrateState()
    data object ReadyForCalibrating : CalibrateState()
    data object ResetZeroReferenceAngle : CalibrateState()
    data object TurnClockWiseMax : CalibrateState()
    data object TurnCounterClockwiseMax : CalibrateState()
    data object SetUnlatchedAngle : CalibrateState()
    data object FlipupHandle : CalibrateState()
    data object CalibrationClosedLocked : CalibrateState()
    data object CalibrationClosedUnlocked : CalibrateState()
    data object CalibrationWideOpenUnlocked : CalibrateState()
    data object CalibrationAjarUnlocked : CalibrateState()
    data object CalibrationClosed : CalibrateState()
    data object SetHandlePositionOpened : CalibrateState()
    data object SetHandlePositionClosed : CalibrateState()
    data object CalibrationDoorSenseStart : CalibrateState()
    data object AutoMagnetometerCalibration : CalibrateState()
    /** The lock is doing a step by itself; no screen changes. */
    data object Working : CalibrateState()
    data object CalibrationComplete : CalibrateState()
}
