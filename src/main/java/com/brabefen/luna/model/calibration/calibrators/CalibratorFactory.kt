/*
 * Builds the calibrator for one lock and gives it its step list before returning it, so a caller
 * never gets a calibrator without steps.
 */
package com.brabefen.luna.model.calibration.calibrators

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStepFactory
import com.brabefen.luna.model.capability.LockCapabilities
import com.quabevan.model.data.capabilities.Calibration

/** Picks the calibrator that fits a lock and hands it the steps for the lock's capabilities. */
object CalibratorFactory {

    @JvmStatic
    fun getCalibrationForLockCapability(lock: Lock, lockCapabilities: LockCapabilities): Calibrator {
        // A single-turn or null calibrationType falls to the base Calibrator.
        val calibrator = if (lockCapabilities.calibrationType == Calibration.MULTI_TURN) {
            MultiTurnCalibrator(lock, lockCapabilities)
        } else {
            Calibrator(lock, lockCapabilities)
        }
        // toMutableList gives the calibrator its own list, so changes to steps leave the factory's
        // result untouched.
        calibrator.steps = CalibrationStepFactory.getStepsForCapabilities(lockCapabilities).toMutableList()
        return calibrator
    }
}
