/*
 * Reads and writes take the same path: canReachLock gates the call, the state becomes Processing,
 * the API call runs on the IO dispatcher, and the cloud's answer becomes Success or Error.
 * vacationModeEnabled keeps the last answered value, so resetUIState can leave an error without
 * asking the cloud again. The Boolean in Processing and Error tells the screen whether a save or a
 * read is under way or failed. The lock is looked up once, when the view model is built, and the
 * assisted factory supplies the lock id per instance.
 */
package com.brabefen.luna.ui.settings.vacationMode

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.AuResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * A lock's vacation mode, which the lock's bridge keeps: read from the cloud and turned on or off there. A lock
 * that is not in the database can't be shown; one without a bridge can't be reached from afar.
 */
@HiltViewModel(assistedFactory = VacationModeViewModelFactory::class)
class VacationModeViewModel @AssistedInject constructor(
    @Assisted private val lockId: String,
    lockRepository: LockRepository,
    private val api: BrabeFenAPIClientWrapper,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * Processing(true) and Error(true) come only from updateVacationMode; getVacationMode uses
     * false for both.
     */
    sealed class VacationModeViewState {
        class Processing(private val saving: Boolean) : VacationModeViewState() {
            fun isSaving() = saving
        }

        class Success(private val enabled: Boolean) : VacationModeViewState() {
            fun isVacationModeEnabled() = enabled
        }

        class Error(private val saveError: Boolean) : VacationModeViewState() {
            fun isSaveError() = saveError
        }

        data object NoRemoteConnectError : VacationModeViewState()
        data object LockInitializationError : VacationModeViewState()
    }

    /**
     * The lock is read from the database once, so a lock that appears there later is not seen by
     * this instance.
     */
    private val lock: Lock? = lockRepository.lockFromDB(lockId)

    /** The mode as the cloud last answered it. */
    private var vacationModeEnabled = false

    /** Processing until the first read of the mode ends. */
    private val mutableViewState = MutableStateFlow<VacationModeViewState>(VacationModeViewState.Processing(false))
    val viewState: StateFlow<VacationModeViewState> = mutableViewState.asStateFlow()

    fun getLock(): Lock? = lock

    fun getVacationMode() {
        if (!canReachLock()) return
        mutableViewState.value = VacationModeViewState.Processing(false)
        viewModelScope.launch(dispatcher) {
            // The state is set from the IO dispatcher; collectors of viewState receive the new
            // value.
            mutableViewState.value = when (val result = api.getVacationMode(lockId)) {
                is AuResult.Success -> {
                    // This is cached so that resetUIState can return to it after an error.
                    vacationModeEnabled = result.value
                    VacationModeViewState.Success(vacationModeEnabled)
                }
                is AuResult.Failure -> {
                    logger.error("Failed to read vacation mode of lock $lockId", result.error)
                    VacationModeViewState.Error(false)
                }
            }
        }
    }

    fun updateVacationMode(enabled: Boolean) {
        if (!canReachLock()) return
        mutableViewState.value = VacationModeViewState.Processing(true)
        viewModelScope.launch(dispatcher) {
            mutableViewState.value = when (val result = api.updateVacationMode(lockId, enabled)) {
                is AuResult.Success -> {
                    // The cloud's answer is stored, not the requested value: if the cloud answers
                    // false to enabled = true, the screen shows the mode as off.
                    vacationModeEnabled = result.value
                    VacationModeViewState.Success(vacationModeEnabled)
                }
                is AuResult.Failure -> {
                    // On failure the cache is left unchanged, so resetUIState shows the mode as it
                    // was before the attempt.
                    logger.error("Failed to turn vacation mode of lock $lockId to $enabled", result.error)
                    VacationModeViewState.Error(true)
                }
            }
        }
    }

    /** Back to the mode last read, once an error was shown. */
    fun resetUIState() {
        // If no read has succeeded yet, this shows the initial false.
        mutableViewState.value = VacationModeViewState.Success(vacationModeEnabled)
    }

    /**
     * On a refusal this sets the error state itself, so callers just return; the local copy lets
     * the compiler smart-cast the nullable property.
     */
    private fun canReachLock(): Boolean {
        val lock = lock
        when {
            lock == null -> mutableViewState.value = VacationModeViewState.LockInitializationError
            !lock.hasRemoteConnect() -> mutableViewState.value = VacationModeViewState.NoRemoteConnectError
            else -> return true
        }
        return false
    }

    companion object {
        private val logger = LoggerFactory.getLogger(VacationModeViewModel::class.java)
    }
}

/**
 * Hilt fills the other constructor parameters, and the caller gives only the lock id.
 */
@AssistedFactory
interface VacationModeViewModelFactory {
    fun create(lockId: String): VacationModeViewModel
}
