/*
 * Drives calibration as a loop over the calibrator's step list. Each step is taken off the front
 * and either sent to the lock as a command or shown on screen, after which the loop waits for
 * onContinue. Screen state lives in uiState, while failures go out once on errorDialogState. One
 * coroutine, held in run, does the work: init starts it with start, which loads the lock, its
 * resources and its calibrator; retry cancels it and runs a fresh step list; quit cancels it and
 * cleans up the lock. A step reports failure by returning a dialog, and that ends the loop.
 */
package com.brabefen.luna.ui.settings.calibration.reskin

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.analytics.setupMetrics.DoorSenseCalibrationMetrics
import com.brabefen.luna.analytics.setupMetrics.LockCalibrationMetrics
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.calibration.calibrationModels.CalibrationTypeResourcesModel
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStepFactory
import com.brabefen.luna.model.calibration.calibrationstep.MultiTurnCalibrationStep
import com.brabefen.luna.model.calibration.calibrators.Calibrator
import com.brabefen.luna.model.calibration.calibrators.CalibratorFactory
import com.brabefen.luna.model.calibration.calibrators.MultiTurnCalibrator
import com.brabefen.luna.model.calibration.util.LockError
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.calibration.LockCalibrationRepository
import com.brabefen.luna.ui.settings.calibration.reskin.state.CalibrateState
import com.brabefen.luna.ui.settings.calibration.reskin.state.DialogState
import com.brabefen.luna.ui.settings.calibration.reskin.state.LockCalibrationUiState
import com.brabefen.luna.ui.settings.calibration.reskin.usecase.ShouldAutoCalibrateAfterUpdateUiUseCase
import com.brabefen.luna.ui.settings.calibration.reskin.usecase.ShouldUpdateCalibrationInstructionUseCase
import com.brabefen.luna.ui.settings.calibration.reskin.usecase.UpdateLatchingTimeUseCase
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import javax.inject.Inject

/**
 * Runs a lock's calibration step by step: the steps the lock's capabilities call for, each either
 * done by the lock over Bluetooth or shown to the user, who does it by hand and taps continue. A
 * failed step stops the run and asks the screen for its error dialog; retry starts over.
 */
@HiltViewModel
class LockCalibrationReskinnedViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val lockRepository: LockRepository,
    private val calibrationRepository: LockCalibrationRepository,
    private val updateLatchingTimeUseCase: UpdateLatchingTimeUseCase,
    private val shouldUpdateCalibrationInstructionUseCase: ShouldUpdateCalibrationInstructionUseCase,
    private val shouldAutoCalibrateAfterUpdateUiUseCase: ShouldAutoCalibrateAfterUpdateUiUseCase,
) : ViewModel() {

    private val lockId: String = savedStateHandle.get<String>(LockCalibrationReskinnedActivity.EXTRA_LOCK_ID).orEmpty()

    /** Where the calibration was started from (-1: the lock's settings). */
    val onboardingType: Int = savedStateHandle.get<Int>(LockCalibrationReskinnedActivity.EXTRA_ONBOARDING_TYPE) ?: -1

    /**
     * Starts with only the lock id; start adds the house id, and the steps set the calibration
     * state and the assets.
     */
    private val _uiState = MutableStateFlow(LockCalibrationUiState(lockId = lockId))
    val uiState: StateFlow<LockCalibrationUiState> = _uiState

    /**
     * The screen must already be collecting when a step fails: with no replay, an emission that
     * has no subscriber is dropped. The buffer of one keeps emit from suspending on a slow
     * collector.
     */
    private val _errorDialogState = MutableSharedFlow<DialogState>(extraBufferCapacity = 1)
    val errorDialogState: SharedFlow<DialogState> = _errorDialogState

    /**
     * CONFLATED keeps at most one pending tap, so several taps count once; ask drops a stale one
     * before showing its screen.
     */
    private val continueClicks = Channel<Unit>(Channel.CONFLATED)
    private var lock: Lock? = null
    private var resources: CalibrationTypeResourcesModel? = null
    /**
     * Public so the activity can read its lock's serial; it stays null until start has found the
     * lock.
     */
    var calibrator: Calibrator? = null
        private set
    /**
     * The job running the steps; retry cancels it before starting a new one, and quit cancels it
     * too.
     */
    private var run: Job? = null

    init {
        run = viewModelScope.launch { start() }
    }

    /** The user did what the current screen asks. */
    fun onContinue() {
        // trySend on a conflated channel does not fail, so a tap made while no step is waiting is
        // held for the next receive, unless ask drops it first.
        continueClicks.trySend(Unit)
    }

    /** Starts the calibration over from its first step, after a failed one. */
    fun retryCalibration() {
        // Retry needs a calibrator and a lock with capabilities, which exist only after start has
        // succeeded; without them retry does nothing.
        val calibrator = calibrator ?: return
        val capabilities = lock?.capabilities ?: return
        run?.cancel()
        // The list is rebuilt from the capabilities instead of reused, because runSteps empties
        // the calibrator's list as it goes.
        calibrator.steps = CalibrationStepFactory.getStepsForCapabilities(capabilities).toMutableList()
        run = viewModelScope.launch { runSteps(calibrator) }
    }

    /** Leaves the lock as calibration found it: the orientation cleared and the link closed. */
    fun quitCalibration() {
        // The run is cancelled first, so its pending step is abandoned at its next suspension
        // point.
        run?.cancel()
        val calibrator = calibrator ?: return
        viewModelScope.launch {
            // NonCancellable lets clearing the orientation and closing the link finish even once
            // viewModelScope is cancelled, which happens when the activity finishes right after
            // quitting.
            withContext(NonCancellable) {
                calibrator.clearOrientation()
                calibrator.persistentLockConnection.shutdown()
            }
        }
    }

    fun logCalibrationStatusKibana(isCalibrationSuccess: Boolean) {
        val lock = lock ?: return
        // Steps already taken have been removed from the list, so only steps still ahead count
        // here. After the success step the lock's doorSense capability usually decides.
        if (calibrator?.steps.orEmpty().any { it.doorSense } || lock.capabilities?.doorSense == true) {
            DoorSenseCalibrationMetrics.doorSenseCalibrationStatus(lock, isCalibrationSuccess)
        }
        LockCalibrationMetrics.lockCalibrationStatus(lock, isCalibrationSuccess)
    }

    private suspend fun start() {
        val lock = lockRepository.lockFromDB(lockId)
        val capabilities = lock?.capabilities
        // Without the lock or its capabilities no calibrator can be chosen. The failure dialog
        // goes out, the run ends with calibrator still null, and retry therefore does nothing.
        if (lock == null || capabilities == null) {
            log.error("Cannot calibrate lock {}: it or its capabilities are not known", lockId)
            _errorDialogState.emit(DialogState.ShowCalibrationFailedDialog)
            return
        }
        this.lock = lock
        // The house id is recorded before any step runs, so the state carries it for the rest of
        // the flow.
        _uiState.update { it.copy(houseId = lock.houseID.orEmpty()) }
        // The texts and pictures only dress the screens: without them calibration still runs.
        resources = try {
            calibrationRepository.fetchLockCalibrationAssetsData(lockId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("No calibration resources for lock {}: {}", lockId, e.message)
            null
        }
        val calibrator = CalibratorFactory.getCalibrationForLockCapability(lock, capabilities)
        this.calibrator = calibrator
        runSteps(calibrator)
    }

    private suspend fun runSteps(calibrator: Calibrator) {
        // Steps are removed as they are taken, so after a failure the list holds only the steps
        // not yet tried.
        while (calibrator.steps.isNotEmpty()) {
            val step = calibrator.steps.removeAt(0)
            // The use case decides for each step whether the screen's texts and pictures change;
            // when it says no, the previous step's assets stay. With no resources, the assets
            // become null.
            if (shouldUpdateCalibrationInstructionUseCase.invoke(step)) {
                _uiState.update { it.copy(calibrationAssetsModel = resources?.assetsFor(step)) }
            }
            // A null result means the step went well, and the loop moves on to the next one.
            val failure = perform(calibrator, step) ?: continue
            log.error("Calibration step {} failed", step.javaClass.simpleName)
            // The state goes back to working before the dialog, so the failed step's prompt is not
            // left showing.
            _uiState.update { it.copy(calibrateState = CalibrateState.Working) }
            _errorDialogState.emit(failure)
            // The run ends here; only retryCalibration starts steps again.
            return
        }
    }

    /** Does [step]; null when it went well, else the dialog that tells the user it failed. */
    private suspend fun perform(calibrator: Calibrator, step: CalibrationStep): DialogState? = when (step) {
        is CalibrationStep.PrepareForCalibration -> {
            // Opens the Bluetooth link and, once it is open, waits for the user's go-ahead before
            // sending any command.
            show(CalibrateState.Working)
            if (calibrator.openBLEConnection() is AuResult.Failure) {
                DialogState.ShowCalibrationFailedDialog
            } else {
                ask(CalibrateState.ReadyForCalibrating)
                null
            }
        }
        CalibrationStep.StoreAndClearAutoLock -> {
            show(CalibrateState.Working)
            // The auto-lock duration is read first and its result is not checked; only turning
            // auto-lock off can fail this step.
            calibrator.getAutoLockDuration()
            calibrator.turnOffAutoLock().failsWith(DialogState.ShowCalibrationDefaultErrorDialog)
        }
        is CalibrationStep.PromptForDoorSense -> ask(CalibrateState.CalibrationDoorSenseStart).let { null }
        CalibrationStep.ResetMagnetometer ->
            calibrator.resetMagnetometerCalibration().failsWith(DialogState.ShowCalibrationMagErrorDialog)
        CalibrationStep.ManualLock -> {
            ask(CalibrateState.CalibrationClosedLocked)
            // The angle is read only after the user has locked by hand. A successful reading is
            // stored as angleLocked, and the same result decides whether the step failed.
            calibrator.getLockAngle().also { if (it is AuResult.Success) calibrator.angleLocked = it.value }
                .failsWith(DialogState.ShowCalibrationDefaultErrorDialog)
        }
        CalibrationStep.ManualUnlock -> {
            ask(CalibrateState.CalibrationClosedUnlocked)
            calibrator.getLockAngle().also { if (it is AuResult.Success) calibrator.angleUnlocked = it.value }
                .failsWith(DialogState.ShowCalibrationDefaultErrorDialog)
        }
        CalibrationStep.CompleteLockCalibration -> {
            show(CalibrateState.Working)
            // An invalid-angle error gets the extents dialog and any other error the default one;
            // on success the latch time may also be updated.
            when (val done = calibrator.completeCalibration()) {
                is AuResult.Success -> updateLatchTime(calibrator)
                is AuResult.Failure -> if (done.error is LockError.InvalidCalibrationAngleException) {
                    DialogState.ShowExtentsCalibrationErrorDialog
                } else {
                    DialogState.ShowCalibrationDefaultErrorDialog
                }
            }
        }
        CalibrationStep.SetHandlePositionClosed -> {
            ask(CalibrateState.SetHandlePositionClosed)
            calibrator.setHandlePositionClosed().failsWith(DialogState.ShowCalibrationDefaultErrorDialog)
        }
        CalibrationStep.SetHandlePositionOpened -> {
            ask(CalibrateState.SetHandlePositionOpened)
            calibrator.setHandlePositionOpened().failsWith(DialogState.ShowCalibrationDefaultErrorDialog)
        }
        CalibrationStep.MagnetometerDoorWideOpen -> {
            ask(CalibrateState.CalibrationWideOpenUnlocked)
            calibrator.setMagCalOpenAndUnlocked().failsWith(DialogState.ShowCalibrationMagErrorDialog)
        }
        CalibrationStep.MagnetometerDoorAjar -> {
            ask(CalibrateState.CalibrationAjarUnlocked)
            calibrator.setMagCalAjarAndUnlocked().failsWith(DialogState.ShowCalibrationMagErrorDialog)
        }
        CalibrationStep.MagnetometerDoorClosed -> {
            ask(CalibrateState.CalibrationClosed)
            calibrator.setMagCalClosedAndLocked(false).failsWith(DialogState.ShowCalibrationMagErrorDialog)
        }
        CalibrationStep.AutoMagnetomerCalibration -> {
            show(CalibrateState.AutoMagnetometerCalibration)
            // Waits for continue unless the use case says to go on by itself; this step never
            // fails.
            if (!shouldAutoCalibrateAfterUpdateUiUseCase.invoke(step)) continueClicks.receive()
            null
        }
        CalibrationStep.CompleteMagnetometerCalibration ->
            calibrator.completeMagnetometerCalibration().failsWith(DialogState.ShowCalibrationMagErrorDialog)
        CalibrationStep.ResetAutoLock -> calibrator.resetAutoLockDuration().failsWith(DialogState.ShowCalibrationDefaultErrorDialog)
        CalibrationStep.TestCalibration -> {
            show(CalibrateState.Working)
            // Locks and then unlocks. The unlock is sent only when the lock command succeeded,
            // because ?: moves on to it only on a null result.
            calibrator.sendLockAction().failsWith(DialogState.ShowCalibrationDefaultErrorDialog)
                ?: calibrator.sendUnlockAction().failsWith(DialogState.ShowCalibrationDefaultErrorDialog)
        }
        CalibrationStep.LockCalibrationSuccess -> {
            show(CalibrateState.CalibrationComplete)
            logCalibrationStatusKibana(true)
            // Logs success and closes the lock link; the completion screen is shown without
            // waiting for a tap.
            calibrator.persistentLockConnection.shutdown()
            null
        }
        is MultiTurnCalibrationStep -> performMultiTurn(calibrator as? MultiTurnCalibrator, step)
        else -> null
    }

    /**
     * Multi-turn steps need a MultiTurnCalibrator; with any other kind of calibrator the step
     * fails with the default dialog. Each recording step waits for the user first, and the extents
     * and unlatch failures get dialogs of their own.
     */
    private suspend fun performMultiTurn(calibrator: MultiTurnCalibrator?, step: MultiTurnCalibrationStep): DialogState? {
        calibrator ?: return DialogState.ShowCalibrationDefaultErrorDialog
        return when (step) {
            MultiTurnCalibrationStep.ResetZeroReferenceAngle -> {
                ask(CalibrateState.ResetZeroReferenceAngle)
                calibrator.resetZeroReferenceAngle().failsWith(DialogState.ShowCalibrationDefaultErrorDialog)
            }
            MultiTurnCalibrationStep.TurnClockWiseMax -> {
                ask(CalibrateState.TurnClockWiseMax)
                calibrator.recordClockwiseMaxAngle().failsWith(DialogState.ShowExtentsCalibrationErrorDialog)
            }
            MultiTurnCalibrationStep.TurnCounterClockwiseMax -> {
                ask(CalibrateState.TurnCounterClockwiseMax)
                calibrator.recordCounterClockwiseMaxAngle().failsWith(DialogState.ShowExtentsCalibrationErrorDialog)
            }
            MultiTurnCalibrationStep.SetUnlatchedAngle -> {
                ask(CalibrateState.SetUnlatchedAngle)
                calibrator.recordUnlatchedAngle().failsWith(DialogState.ShowUnlatchCalibrationErrorDialog)
            }
            is MultiTurnCalibrationStep.FlipupHandle -> ask(CalibrateState.FlipupHandle).let { null }
        }
    }

    /** After the angles are set, the latch time the lock keeps becomes the lock's policy. */
    private suspend fun updateLatchTime(calibrator: Calibrator): DialogState? {
        // Only locks reporting unlatch enabled have their latch time reset; every outcome of this
        // step counts as success.
        if (calibrator.lockCapabilities.hostHardwareLockInfo?.unlatchEnabled != true) return null
        val latchTime = calibrator.resetLockLatchTime()
        // A negative latch time is not written to the policy, while zero and above are.
        if (latchTime >= 0) updateLatchingTimeUseCase.invoke(lockId, latchTime)
        return null
    }

    private fun show(state: CalibrateState) {
        _uiState.update { it.copy(calibrateState = state) }
    }

    /** Shows [state] and waits until the user says it is done. */
    private suspend fun ask(state: CalibrateState) {
        // Drops any tap left over from before, so the user must tap after this screen shows;
        // without it, a double tap on the previous screen would skip this one.
        continueClicks.tryReceive()
        show(state)
        continueClicks.receive()
        // Back to working while the lock carries out the step's command.
        show(CalibrateState.Working)
    }

    /**
     * Turns a lock command's result into a step outcome: any failure becomes the given dialog, and
     * success becomes null.
     */
    private fun AuResult<*>.failsWith(dialog: DialogState): DialogState? = if (this is AuResult.Failure) dialog else null

    override fun onCleared() {
        // The link is also closed when the view model is cleared, which covers leaving without
        // quitting or completing; nothing is closed when start never created a calibrator.
        calibrator?.persistentLockConnection?.shutdown()
        super.onCleared()
    }

    private companion object {
        val log = LoggerFactory.getLogger(LockCalibrationReskinnedViewModel::class.java)
    }
}
