package com.brabefen.luna.ui.settings.calibration.reskin.state

/** What the calibration screen shows or does when a step fails, or when it ends. */
sealed class DialogState {
    data object FinishCalibrationProcess : DialogState()
    data object ShowCalibrationDefaultErrorDialog : DialogState()
    data object ShowCalibrationFailedDialog : DialogState()
    data object ShowCalibrationMagErrorDialog : DialogState()
    data object ShowToastError : DialogState()
    data object ShowExtentsCalibrationErrorDialog : DialogState()
    data object ShowUnlatchCalibrationErrorDialog : DialogState()
}
