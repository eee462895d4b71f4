package com.brabefen.luna.model.calibration.calibrationstep

import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.LockCalibrationSuccess
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.ManualLock
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.PrepareForCalibration
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.PromptForDoorSense
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep.TestCalibration
import com.brabefen.luna.model.capability.LockCapabilities
import com.quabevan.model.data.capabilities.Calibration
import com.quabevan.model.data.capabilities.LockPositionDetection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which calibration steps a standalone lock goes through, from its capabilities. */
@RunWith(RobolectricTestRunner::class)
class CalibrationStepFactoryTest {

    private fun standalone(multiTurn: Boolean, doorSense: Boolean) = LockCapabilities().apply {
        standalone = true
        this.doorSense = doorSense
        hasMagnetometer = doorSense
        lockPositionDetection = LockPositionDetection.AUTOMATIC
        calibrationType = if (multiTurn) Calibration.MULTI_TURN else null
    }

    @Test
    fun multiTurnWithDoorSenseTurnsBothWaysAndCalibratesTheSensor() {
        val steps = CalibrationStepFactory.getStepsForCapabilities(standalone(multiTurn = true, doorSense = true))
        assertTrue((steps.first() as PrepareForCalibration).lockCalibrationNeeded)
        assertTrue(steps.any { it is PromptForDoorSense })
        assertTrue(steps.indexOf(MultiTurnCalibrationStep.TurnClockWiseMax) < steps.indexOf(MultiTurnCalibrationStep.TurnCounterClockwiseMax))
        assertTrue(ManualLock.doorSense)
        assertFalse(steps.contains(TestCalibration))
        assertEquals(LockCalibrationSuccess, steps.last())
    }

    @Test
    fun automaticSingleTurnWithoutDoorSenseNeedsNoLockCalibration() {
        val steps = CalibrationStepFactory.getStepsForCapabilities(standalone(multiTurn = false, doorSense = false))
        assertFalse((steps.first() as PrepareForCalibration).lockCalibrationNeeded)
        assertFalse(steps.any { it is PromptForDoorSense || it is MultiTurnCalibrationStep })
        assertFalse(ManualLock.doorSense)
        assertTrue(steps.contains(TestCalibration))
    }
}
