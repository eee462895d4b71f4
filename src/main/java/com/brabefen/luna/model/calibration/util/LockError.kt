package com.brabefen.luna.model.calibration.util

/** Why a lock calibration could not be finished. */
sealed class LockError(message: String) : Exception(message) {

    /** The locked and unlocked angles the user set are too close together (or equal) to work with. */
    class InvalidCalibrationAngleException : LockError("The locked and unlocked angles are too close together")
}
