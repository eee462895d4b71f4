package com.brabefen.luna.model.calibration.calibrationstep

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.afollestad.materialdialogs.DialogAction
import com.brabefen.luna.R
import com.brabefen.luna.analytics.setupMetrics.DoorSenseCalibrationMetrics
import com.brabefen.luna.analytics.setupMetrics.LockCalibrationMetrics
import com.brabefen.luna.model.calibration.calibrationModels.CalibrationTypeResourcesModel
import com.brabefen.luna.model.calibration.calibrators.Calibrator
import com.brabefen.luna.model.calibration.util.LockError
import com.brabefen.luna.ui.settings.calibration.CalibrationStepPrompter
import com.brabefen.luna.ui.settings.calibration.LockCalibrationActivity
import com.brabefen.luna.utils.AuResult
import kotlin.coroutines.suspendCoroutine
import org.slf4j.LoggerFactory

/**
 * Carries out the calibration steps on the calibration screen: a step is either done by the lock over
 * Bluetooth, or shown to the user (with the server's text and picture for it, if any) who does it by hand and
 * taps continue. A failed step shows the screen's error dialog for it; retrying there starts the steps over.
 */
open class CalibrationStepPerformer(
    val calibrator: Calibrator,
    val activity: LockCalibrationActivity,
    private val calibrationResources: CalibrationTypeResourcesModel
) {
    /** Whether this calibration covers the door sensor too (cleared when the user turns DoorSense off). */
    var withDoorSense: Boolean = false

    /** Whether the lock's auto-lock was turned off for the calibration and is still to be put back. */
    var resetAutoLock: Boolean = false

    protected val prompter = CalibrationStepPrompter(
        activity.heroImageView, activity.contentTextView, activity.positiveButton, activity.neutralButton, activity.progressBar
    )

    /** Shows [step] and waits for the user's tap; answers the button tapped. */
    protected suspend fun ask(step: CalibrationStep, neutral: CharSequence? = null, link: Spanned? = null): DialogAction {
        val assets = calibrationResources.assetsFor(step)
        val text = SpannableStringBuilder(
            assets?.instructionText ?: activity.getString(R.string.calibration_step_instruction, step.javaClass.simpleName)
        )
        link?.let { text.append(' ').append(it) }
        val action = prompter.prompt(text, assets?.image, activity.getString(R.string.next), neutral)
        prompter.showWorking()
        return action
    }

    /** Shows the default error dialog when [result] failed; true when it did. */
    protected suspend fun failsWithDefault(result: AuResult<*>): Boolean {
        if (result is AuResult.Failure) {
            log.error("Calibration step failed: {}", result.error.message)
            activity.showCalibrationDefaultErrorDialog(R.string.settings_calibration_autodrive_failure_msg)
        }
        return result is AuResult.Failure
    }

    private suspend fun failsWithMag(result: AuResult<*>): Boolean {
        if (result is AuResult.Failure) {
            log.error("DoorSense calibration step failed: {}", result.error.message)
            activity.showCalibrationMagErrorDialog()
        }
        return result is AuResult.Failure
    }

    open suspend fun performCalibrationStep(step: CalibrationStep) {
        log.debug("Calibration step {}", step.javaClass.simpleName)
        prompter.showWorking()
        when (step) {
            is CalibrationStep.PrepareForCalibration -> {
                if (failsWithDefault(calibrator.openBLEConnection())) return
                // A lock that needs no calibration of its own may be left here.
                val skip = if (step.lockCalibrationNeeded) null else activity.getString(R.string.lock_calibration_quit_button)
                if (ask(step, skip) == DialogAction.NEUTRAL) finishCalibrationAfterClick(this, activity)
            }
            CalibrationStep.StoreAndClearAutoLock -> {
                calibrator.getAutoLockDuration()
                val cleared = calibrator.turnOffAutoLock()
                if (!failsWithDefault(cleared)) resetAutoLock = true
            }
            is CalibrationStep.PromptForDoorSense -> {
                withDoorSense = true
                val guide = SpannableStringBuilder(activity.getString(R.string.setup_devices_install_door_sense_button_text_redesign))
                guide.setSpan(DoorSenseInstallSpan(activity, this), 0, guide.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (ask(step, activity.getString(R.string.disable_doorsense_title), guide) == DialogAction.NEUTRAL) {
                    // Turning DoorSense off there takes its steps out of the calibration.
                    suspendCoroutine<DialogAction> { activity.showDisableDoorSenseDialog(it) }
                }
            }
            CalibrationStep.ResetMagnetometer -> failsWithMag(calibrator.resetMagnetometerCalibration())
            CalibrationStep.ManualLock -> {
                ask(step)
                val angle = calibrator.getLockAngle()
                if (angle is AuResult.Success) calibrator.angleLocked = angle.value else failsWithDefault(angle)
            }
            CalibrationStep.ManualUnlock -> {
                ask(step)
                val angle = calibrator.getLockAngle()
                if (angle is AuResult.Success) calibrator.angleUnlocked = angle.value else failsWithDefault(angle)
            }
            CalibrationStep.CompleteLockCalibration -> completeLockCalibration()
            CalibrationStep.SetHandlePositionClosed -> {
                ask(step)
                failsWithDefault(calibrator.setHandlePositionClosed())
            }
            CalibrationStep.SetHandlePositionOpened -> {
                ask(step)
                failsWithDefault(calibrator.setHandlePositionOpened())
            }
            CalibrationStep.MagnetometerDoorWideOpen -> {
                ask(step)
                failsWithMag(calibrator.setMagCalOpenAndUnlocked())
            }
            CalibrationStep.MagnetometerDoorAjar -> {
                ask(step)
                failsWithMag(calibrator.setMagCalAjarAndUnlocked())
            }
            CalibrationStep.MagnetometerDoorClosed -> {
                ask(step)
                failsWithMag(calibrator.setMagCalClosedAndLocked(false))
            }
            CalibrationStep.AutoMagnetomerCalibration -> ask(step)
            CalibrationStep.CompleteMagnetometerCalibration -> failsWithMag(calibrator.completeMagnetometerCalibration())
            CalibrationStep.ResetAutoLock -> {
                if (!failsWithDefault(calibrator.resetAutoLockDuration())) resetAutoLock = false
            }
            CalibrationStep.TestCalibration -> activity.showTestCalibrationFragment()
            CalibrationStep.LockCalibrationSuccess -> {
                if (withDoorSense) DoorSenseCalibrationMetrics.doorSenseCalibrationStatus(calibrator.lock, true)
                LockCalibrationMetrics.lockCalibrationStatus(calibrator.lock, true)
                calibrator.persistentLockConnection.shutdown()
            }
            else -> log.warn("No way to perform calibration step {}", step.javaClass.simpleName)
        }
    }

    /** Writes the angles; a lock that pulls its latch also gets its latch time, which becomes the lock's setting. */
    private suspend fun completeLockCalibration() {
        when (val done = calibrator.completeCalibration()) {
            is AuResult.Success -> if (calibrator.lockCapabilities.hostHardwareLockInfo?.unlatchEnabled == true) {
                val latchTime = calibrator.resetLockLatchTime()
                if (latchTime >= 0) activity.updateLatchTime(latchTime)
            }
            is AuResult.Failure -> if (done.error is LockError.InvalidCalibrationAngleException) {
                activity.showExtentsCalibrationErrorDialog()
            } else {
                failsWithDefault(done)
            }
        }
    }

    private companion object {
        val log = LoggerFactory.getLogger(CalibrationStepPerformer::class.java)
    }
}
