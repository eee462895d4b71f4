/*
 * Builds the ordered list of calibration steps for a lock from its capabilities.
 * getStepsForCapabilities is the only public entry: it first copies the flip-up, unlatch-enabled
 * and unlatch-only flags from the host hardware info into companion fields, then calls the
 * standalone or the module builder, and both builders read those fields while appending steps.
 * Some steps are shared singletons whose doorSense flag the builders overwrite in place, so an
 * earlier list shows the flags from the latest call. The list order is the order the steps run,
 * and LockCalibrationSuccess is always last.
 */
package com.brabefen.luna.model.calibration.calibrationstep

import androidx.compose.runtime.internal.StabilityInferred

import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.AutoMagnetomerCalibration
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.CompleteLockCalibration
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.CompleteMagnetometerCalibration
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.LockCalibrationSuccess
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.MagnetometerDoorAjar
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.MagnetometerDoorClosed
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.MagnetometerDoorWideOpen
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.ManualLock
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.ManualUnlock
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.PrepareForCalibration
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.PromptForDoorSense
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.ResetAutoLock
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.ResetMagnetometer
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.SetHandlePositionClosed
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.SetHandlePositionOpened
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.StoreAndClearAutoLock
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.TestCalibration
import com.brabefen.luna.model.calibration.calibrationstep.MultiTurnCalibrationStep.FlipupHandle
import com.brabefen.luna.model.calibration.calibrationstep.MultiTurnCalibrationStep.ResetZeroReferenceAngle
import com.brabefen.luna.model.calibration.calibrationstep.MultiTurnCalibrationStep.SetUnlatchedAngle
import com.brabefen.luna.model.calibration.calibrationstep.MultiTurnCalibrationStep.TurnClockWiseMax
import com.brabefen.luna.model.calibration.calibrationstep.MultiTurnCalibrationStep.TurnCounterClockwiseMax
import com.quabevan.model.data.capabilities.Calibration
import com.brabefen.luna.model.capability.LockCapabilities
import com.quabevan.model.data.capabilities.LockPositionDetection

import org.slf4j.Logger
import org.slf4j.LoggerFactory

//Account for AAE Steps/Module Steps
//Flip up handle specific logic
//Unlatch specific logic
@StabilityInferred(parameters = 1)
class CalibrationStepFactory {
    /**
     * All builders and state live in the companion, so callers use
     * CalibrationStepFactory.getStepsForCapabilities without creating an instance.
     */
    companion object {

        private val LOG: Logger = LoggerFactory.getLogger(CalibrationStepFactory::class.java.simpleName)

        /**
         * These stay false until a call supplies hostHardwareLockInfo. A call without it resets
         * them to false.
         */
        private var isFlipupHandle: Boolean = false
        /**
         * isUnlatchEnabled only matters together with MULTI_TURN, where it adds SetUnlatchedAngle.
         */
        private var isUnlatchEnabled: Boolean = false
        /**
         * isUnlatchOnly drops StoreAndClearAutoLock and ManualUnlock, and in the standalone path
         * also ResetAutoLock.
         */
        private var isUnlatchOnly: Boolean = false

        /**
         * Runs only after getStepsForCapabilities has set the three companion flags, because it
         * reads them to decide which steps to add.
         */
        private fun getStepsForBrabeFen(lockCapabilities: LockCapabilities): MutableList<CalibrationStep> {
            val calibrationSteps: MutableList<CalibrationStep> = mutableListOf()
            // The flag passed to PrepareForCalibration comes from isLockCalibrationNeeded.
            calibrationSteps.add(PrepareForCalibration(isLockCalibrationNeeded(lockCapabilities)))
            // StoreAndClearAutoLock pairs with ResetAutoLock near the end, and both are skipped
            // for unlatch-only hardware.
            if (!isUnlatchOnly) calibrationSteps.add(StoreAndClearAutoLock)

            //start calibrating
            if (lockCapabilities.doorSense) {
                // The standalone path passes false to PromptForDoorSense, while the module path
                // passes true.
                calibrationSteps.addAll(
                    listOf(
                        PromptForDoorSense(false),
                        ResetMagnetometer
                    )
                )
            }

            //reset angle
            if (lockCapabilities.calibrationType == Calibration.MULTI_TURN) {
                calibrationSteps.add(ResetZeroReferenceAngle)
                // With a flip-up handle, one new FlipupHandle instance goes before the two turn
                // steps and another goes after them.
                if (isFlipupHandle) {
                    calibrationSteps.add(FlipupHandle())
                }

                calibrationSteps.addAll(
                    listOf(
                        TurnClockWiseMax,
                        TurnCounterClockwiseMax
                    )
                )

                if (isFlipupHandle) {
                    calibrationSteps.addAll(
                        listOf(
                            FlipupHandle()
                        )
                    )
                }
            }

            //lock/unlock steps use door sense only with automatic position detection, a magnetometer and door sense
            val manualLock = ManualLock
            val manualUnlock = ManualUnlock
            val setUnlatchedAngle = SetUnlatchedAngle
            val completeLockCalibration = CompleteLockCalibration
            // All three conditions must hold. For example, automatic detection with a magnetometer
            // but no door sense sets doorSense to false on all four steps.
            if (lockCapabilities.lockPositionDetection == LockPositionDetection.AUTOMATIC && lockCapabilities.hasMagnetometer && lockCapabilities.doorSense) {

                // These are shared singletons, so the writes also change them in any list returned
                // earlier. The else branch writes false so that a true left by a previous call
                // does not carry over.
                manualLock.doorSense = true
                manualUnlock.doorSense = true
                setUnlatchedAngle.doorSense = true
                completeLockCalibration.doorSense = true

            } else {
                manualLock.doorSense = false
                manualUnlock.doorSense = false
                setUnlatchedAngle.doorSense = false
                completeLockCalibration.doorSense = false
            }

            calibrationSteps.add(manualLock)

            // For unlatch-only hardware the lock step stays but the unlock step is left out.
            if (!isUnlatchOnly) calibrationSteps.add(manualUnlock)

            //unlatched angle only for multi-turn locks with unlatch enabled
            if (lockCapabilities.calibrationType == Calibration.MULTI_TURN && isUnlatchEnabled) {
                calibrationSteps.add(setUnlatchedAngle)
            }

            calibrationSteps.add(completeLockCalibration)

            if (lockCapabilities.doorSense) {
                calibrationSteps.addAll(
                    listOf(
                        MagnetometerDoorWideOpen,
                        MagnetometerDoorAjar,
                        MagnetometerDoorClosed
                    )
                )
                // A third FlipupHandle, with doorSense true, sits between the door-position
                // captures and the automatic magnetometer calibration.
                if (lockCapabilities.calibrationType == Calibration.MULTI_TURN && isFlipupHandle) {
                    calibrationSteps.add(
                        FlipupHandle(true)
                    )
                }
                calibrationSteps.addAll(
                    listOf(
                        AutoMagnetomerCalibration,
                        CompleteMagnetometerCalibration
                    )
                )
            }

            if (!isUnlatchOnly) calibrationSteps.add(ResetAutoLock)

            // Multi-turn locks get no TestCalibration step.
            if (lockCapabilities.calibrationType != Calibration.MULTI_TURN) {
                calibrationSteps.add(TestCalibration)
            }

            // On a non-rotating lock with a handle position sensor, the lock and unlock steps are
            // replaced by two handle-position steps, which are appended after ResetAutoLock.
            // remove deletes the first equal element and does nothing when the step was never
            // added, such as TestCalibration on a multi-turn lock. The door-position magnetometer
            // steps and CompleteMagnetometerCalibration stay in the list.
            if (lockCapabilities.supportsHandlePositionSensor && !lockCapabilities.supportsRotation) {
                calibrationSteps.remove(AutoMagnetomerCalibration)
                calibrationSteps.remove(setUnlatchedAngle)
                calibrationSteps.remove(manualLock)
                calibrationSteps.remove(manualUnlock)
                calibrationSteps.remove(TestCalibration)
                calibrationSteps.remove(completeLockCalibration)
                calibrationSteps.add(SetHandlePositionOpened)
                calibrationSteps.add(SetHandlePositionClosed)
            }

            // Added last in every case, after the optional swap above.
            calibrationSteps.add(LockCalibrationSuccess)

            return calibrationSteps
        }

        /**
         * Magnetometer steps here need both doorSense and hasMagnetometer. Without door sense the
         * list is PrepareForCalibration, StoreAndClearAutoLock (unless unlatch-only),
         * ResetAutoLock, TestCalibration and LockCalibrationSuccess.
         */
        private fun getStepsForModule(lockCapabilities: LockCapabilities): MutableList<CalibrationStep> {
            val calibrationSteps: MutableList<CalibrationStep> = mutableListOf()
            calibrationSteps.add(PrepareForCalibration(isLockCalibrationNeeded(lockCapabilities)))
            if (!isUnlatchOnly) calibrationSteps.add(StoreAndClearAutoLock)

            //start calibrating
            if (lockCapabilities.doorSense) {
                // Unlike the standalone path, ManualLock and ManualUnlock appear here only when
                // door sense is present, and they get doorSense set to true.
                val manualLock = ManualLock
                manualLock.doorSense = true
                val manualUnlock = ManualUnlock
                manualUnlock.doorSense = true
                calibrationSteps.add(PromptForDoorSense(true))

                //these steps won't exist without a magnetometer
                if (lockCapabilities.hasMagnetometer) {
                    calibrationSteps.add(ResetMagnetometer)
                }

                calibrationSteps.addAll(
                    listOf(
                        manualLock,
                        manualUnlock
                    )
                )

                if (lockCapabilities.hasMagnetometer) {
                    calibrationSteps.addAll(
                        listOf(
                            MagnetometerDoorWideOpen,
                            MagnetometerDoorAjar,
                            MagnetometerDoorClosed,
                            AutoMagnetomerCalibration,
                            CompleteMagnetometerCalibration
                        )
                    )
                }
            }

            // ResetAutoLock and TestCalibration are added here regardless of isUnlatchOnly or the
            // calibration type.
            calibrationSteps.addAll(
                listOf(
                    ResetAutoLock,
                    TestCalibration,
                    LockCalibrationSuccess
                )
            )

            return calibrationSteps
        }

        /**
         * Returns true unless detection is automatic on a lock that is not multi-turn. For
         * example, AUTOMATIC with MULTI_TURN gives true, and AUTOMATIC with any other type gives
         * false.
         */
        private fun isLockCalibrationNeeded(lockCapabilities: LockCapabilities) : Boolean {
            return lockCapabilities.lockPositionDetection != LockPositionDetection.AUTOMATIC
                    || lockCapabilities.calibrationType == Calibration.MULTI_TURN
        }

        /**
         * Generate a series of [CalibrationStep]s according to the attached [LockCapabilities]
         */
        fun getStepsForCapabilities(lockCapabilities: LockCapabilities): MutableList<CalibrationStep> {
            val hostHardwareLockInfo = lockCapabilities.hostHardwareLockInfo
            // Without host hardware info all three flags are reset, so values set for a previous
            // lock don't carry into this list.
            if (hostHardwareLockInfo != null) {
                isFlipupHandle = hostHardwareLockInfo.flipupHandle
                isUnlatchEnabled = hostHardwareLockInfo.unlatchEnabled
                isUnlatchOnly = hostHardwareLockInfo.unlatchOnly
            } else {
                isFlipupHandle = false
                isUnlatchEnabled = false
                isUnlatchOnly = false
            }
            // The standalone flag alone picks the builder, and both builders see the flags set
            // just above.
            return if (lockCapabilities.standalone) {
                LOG.info("Getting steps for stand alone locks")
                getStepsForBrabeFen(lockCapabilities)
            } else {
                LOG.info("Getting steps for module")
                getStepsForModule(lockCapabilities)
            }
        }
    }
}
