/*
 * Drives the two calibration steps as a small state machine in uiState: PrepareForOpen,
 * CalibratingForOpen, PrepareForClose, CalibratingForClose, then Success or Error. Each step shows
 * its busy state at once, then runs its lock commands on the IO dispatcher over one Bluetooth
 * connection. connect() opens that connection on first use and returns it again afterwards. The
 * lock id is looked up from the sensor's record in the repository, and onCleared hands the
 * connection back to the Bluetooth manager.
 */
package com.brabefen.luna.doorpositionsensors.calibration.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.ble2.proto.DoorState
import com.brabefen.ble2.proto.LockState
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.doorpositionsensors.repository.DoorPositionSensorRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.suspendCancellableCoroutine
import org.slf4j.LoggerFactory

/**
 * Calibrates a tilt door position sensor through the lock it is fitted to, over that lock's Bluetooth link: the
 * user opens the door and confirms, then closes it and confirms; the lock keeps the two positions. Any failure,
 * the link's included, ends in [ViewState.Error].
 */
@HiltViewModel(assistedFactory = DoorPositionSensorCalibrationViewModelFactory::class)
class DoorPositionSensorCalibrationViewModel @AssistedInject constructor(
    @Assisted private val doorPositionSensorSerialNumber: String,
    private val doorPositionSensorRepository: DoorPositionSensorRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * PrepareForOpen is the starting state; the two Calibrating states last while a step's
     * commands run.
     */
    sealed class ViewState {
        object PrepareForOpen : ViewState()
        object CalibratingForOpen : ViewState()
        object PrepareForClose : ViewState()
        object CalibratingForClose : ViewState()
        object Success : ViewState()
        object Error : ViewState()
    }

    data class UiState(val viewState: ViewState = ViewState.PrepareForOpen)

    private val mutableUiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = mutableUiState.asStateFlow()

    private var lockId: String? = null
    /**
     * Set by the callback whenever it reports a connection, even if the waiting step has already
     * gone.
     */
    private var connection: BrabeFenBluetoothManager.GenericBluetoothConnection? = null
    /**
     * Kept so onCleared can pass the same callback when it releases the lock's connection.
     */
    private var connectionCallback: BrabeFenBluetoothManager.GetConnectionCallback? = null

    /** The door stands open: the lock takes this as the open position. */
    fun calibrateForOpen() = calibrate(ViewState.CalibratingForOpen, ViewState.PrepareForClose) {
        // The reset runs before the open position is recorded; its reply value is ignored, and
        // only a failure from it stops the step.
        it.magnetometerCalibrationReset().await()
        // The step's result is this update's Boolean, so a false reply here turns into Error.
        it.magnetometerCalibrationUpdate(DoorState.OPEN, LockState.Unlocked, false).await()
    }

    /** The door is closed: the lock takes this as the closed position and keeps the calibration. */
    fun calibrateForClose() = calibrate(ViewState.CalibratingForClose, ViewState.Success) {
        // The closed position is sent first; the step then succeeds only if complete() replies
        // true.
        it.magnetometerCalibrationUpdate(DoorState.CLOSED, LockState.Unlocked, false).await()
        it.magnetometerCalibrationComplete().await()
    }

    /**
     * Shows during at once, then moves to after when step returns true, or to Error when it
     * returns false or throws. For example, calibrateForClose ends in Success only if complete()
     * yields true.
     */
    private fun calibrate(
        during: ViewState,
        after: ViewState,
        step: suspend (BrabeFenBluetoothManager.GenericBluetoothConnection) -> Boolean
    ) {
        mutableUiState.update { it.copy(viewState = during) }
        // Runs on the injected IO dispatcher within viewModelScope, so clearing the view model
        // cancels a step still running.
        viewModelScope.launch(dispatcher) {
            val next = try {
                if (step(connect())) after else ViewState.Error
            } catch (e: Exception) {
                LOG.error("Door position sensor calibration failed", e)
                ViewState.Error
            }
            mutableUiState.update { it.copy(viewState = next) }
        }
    }

    private suspend fun connect(): BrabeFenBluetoothManager.GenericBluetoothConnection {
        // A second step uses the link the first one opened, so the lookup and connection happen
        // once per view model.
        connection?.let { return it }
        // A sensor unknown to the repository, or one without a lock id, fails the step with Error.
        val lock = doorPositionSensorRepository.doorPositionSensorBySerialNumber(doorPositionSensorSerialNumber)?.lockID
            ?: throw IllegalStateException("The sensor is on no known lock")
        // Stored before connecting, so onCleared releases the connection request even when no link
        // ever arrived.
        lockId = lock
        return suspendCancellableCoroutine { continuation ->
            val callback = BrabeFenBluetoothManager.GetConnectionCallback { found, error ->
                if (found != null) connection = found
                // The callback may run after the coroutine was cancelled or already resumed;
                // resuming only while it is active avoids a second resume.
                if (continuation.isActive) {
                    if (found != null) continuation.resume(found)
                    else continuation.resumeWithException(IllegalStateException("No Bluetooth link to the lock: $error"))
                }
            }
            // Remembered before the request is made, so onCleared can always name the callback it
            // releases.
            connectionCallback = callback
            BrabeFenBluetoothManager.getInstance().getConnection(
                lock,
                BrabeFenBluetoothManager.ConnectionOptions(BrabeFenBluetoothManager.GetConnectionOptions.LOCK),
                callback
            )
        }
    }

    override fun onCleared() {
        // Nothing is released when connect() never got a lock id, since lockId is still null.
        lockId?.let { BrabeFenBluetoothManager.getInstance().releaseConnection(it, connectionCallback) }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DoorPositionSensorCalibrationViewModel::class.java)
    }
}
