package com.brabefen.luna.model.calibration.calibrationstep

import com.brabefen.luna.model.calibration.calibrationModels.CalibrationTypeResourcesModel
import com.brabefen.luna.model.calibration.calibrators.MultiTurnCalibrator
import com.brabefen.luna.ui.settings.calibration.LockCalibrationActivity
import com.brabefen.luna.utils.AuResult

/**
 * The steps of a lock whose bolt turns more than once: the user turns it to its ends and to where the latch is
 * pulled, and the lock records each angle; the other steps are done as for any lock.
 */
class MultiTurnCalibrationStepPerformer(
    private val multiTurnCalibrator: MultiTurnCalibrator,
    activity: LockCalibrationActivity,
    calibrationResources: CalibrationTypeResourcesModel
) : CalibrationStepPerformer(multiTurnCalibrator, activity, calibrationResources) {

    override suspend fun performCalibrationStep(step: CalibrationStep) {
        if (step !is MultiTurnCalibrationStep) return super.performCalibrationStep(step)
        prompter.showWorking()
        when (step) {
            MultiTurnCalibrationStep.ResetZeroReferenceAngle -> {
                ask(step)
                failsWithDefault(multiTurnCalibrator.resetZeroReferenceAngle())
            }
            MultiTurnCalibrationStep.TurnClockWiseMax -> {
                ask(step)
                if (multiTurnCalibrator.recordClockwiseMaxAngle() is AuResult.Failure) activity.showExtentsCalibrationErrorDialog()
            }
            MultiTurnCalibrationStep.TurnCounterClockwiseMax -> {
                ask(step)
                if (multiTurnCalibrator.recordCounterClockwiseMaxAngle() is AuResult.Failure) activity.showExtentsCalibrationErrorDialog()
            }
            MultiTurnCalibrationStep.SetUnlatchedAngle -> {
                ask(step)
                if (multiTurnCalibrator.recordUnlatchedAngle() is AuResult.Failure) activity.showUnlatchCalibrationErrorDialog()
            }
            is MultiTurnCalibrationStep.FlipupHandle -> ask(step)
        }
    }
}
