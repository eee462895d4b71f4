package com.brabefen.luna.ui.settings.calibration

import com.brabefen.luna.model.calibration.calibrationModels.CalibrationTypeResourcesModel
import com.brabefen.luna.utils.BrabeFenUtils
import javax.inject.Inject

/** The server's texts and pictures for calibrating a lock. */
class LockCalibrationRepository @Inject constructor() {

    /** Throws when the server has none for the lock or cannot be reached. */
    suspend fun fetchLockCalibrationAssetsData(lockId: String): CalibrationTypeResourcesModel =
        BrabeFenUtils.getBrabeFenAPI().getLockCalibrationResources(lockId)
}
