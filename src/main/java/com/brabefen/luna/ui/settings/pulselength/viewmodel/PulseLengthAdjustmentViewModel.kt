package com.brabefen.luna.ui.settings.pulselength.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.brabefen.luna.constants.PulseLength
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.pulselength.utils.PulseLengthAdjustmentUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.slf4j.LoggerFactory
import javax.inject.Inject

/**
 * The pulse length of the relays of the lock the screen's intent names. Save writes the chosen
 * length to every relay over Bluetooth; reset writes the default length back.
 */
@HiltViewModel
class PulseLengthAdjustmentViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    lockRepository: LockRepository
) : ViewModel() {

    /** The length shown, whether a write is running, and how the last write ended (true saved, false reset, null none). */
    data class PulseLengthUiState(
        val pulseLength: Float = PulseLength.IO_PULSE_DEFAULT.length,
        val showSpinner: Boolean = false,
        val isSavedSuccessfully: Boolean? = null
    )

    private val lock: Lock? = lockRepository.lockFromDB(savedStateHandle.get<String>(LOCK_ID_KEY))
    private val disposables = CompositeDisposable()

    private val _uiState = MutableStateFlow(PulseLengthUiState())
    val uiState: StateFlow<PulseLengthUiState> = _uiState.asStateFlow()

    fun updatePulseLengthState(pulseLength: Float) {
        _uiState.update { it.copy(pulseLength = pulseLength, isSavedSuccessfully = null) }
    }

    fun onSave() = write(_uiState.value.pulseLength, saved = true)

    fun onReset() {
        _uiState.update { it.copy(pulseLength = PulseLength.IO_PULSE_DEFAULT.length) }
        write(PulseLength.IO_PULSE_DEFAULT.length, saved = false)
    }

    /** Writes [pulseLength] to each relay in turn; [saved] tells a save from a reset once all relays took it. */
    private fun write(pulseLength: Float, saved: Boolean) {
        val lock = lock ?: return
        _uiState.update { it.copy(showSpinner = true, isSavedSuccessfully = null) }
        val relays = PulseLengthAdjustmentUtils.getRelayIds(lock)
        disposables.add(
            lock.getBluetoothConnectionOnce(this)
                .flatMap { connected ->
                    Observable.fromIterable(relays)
                        .concatMapSingle { relayId ->
                            connected.setOutputConfig(relayId, PulseLengthAdjustmentUtils.getRelayBehaviourType(relayId, relays.size), pulseLength)
                        }
                        .all { it }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ done ->
                    _uiState.update { it.copy(showSpinner = false, isSavedSuccessfully = if (done) saved else null) }
                }, { error ->
                    logger.error("The pulse length could not be written to the lock", error)
                    _uiState.update { it.copy(showSpinner = false) }
                })
        )
    }

    override fun onCleared() {
        disposables.dispose()
        lock?.closeBLConnection()
        super.onCleared()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(PulseLengthAdjustmentViewModel::class.java)
        private const val LOCK_ID_KEY = "com.brabefen.lock_extras_key"
    }
}
