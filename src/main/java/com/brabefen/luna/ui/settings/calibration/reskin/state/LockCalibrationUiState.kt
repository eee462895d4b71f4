package com.brabefen.luna.ui.settings.calibration.reskin.state

import com.brabefen.luna.model.calibration.calibrationModels.CalibrationAssetsModel

/** What the calibration screens show: the step the user is on, with the server's text and picture for it. */
data class LockCalibrationUiState(
    val lockId: String = "",
    val houseId: String = "",
    val calibrateState: CalibrateState = CalibrateState.Initializing,
    val calibrationAssetsModel: CalibrationAssetsModel? = null,
)
