package com.brabefen.luna.ui.settings.bridge

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Asks a lock's bridge, through the cloud, for the lock's state with the signal it has to the lock
 * and to Wi-Fi. An answer that carries an error (the bridge could not be reached) is a failure.
 */
@HiltViewModel
class SignalStrengthViewModel @Inject constructor(
    private val bridgeRepository: BridgeRepository,
) : ViewModel() {

    /**
     * [forceRefresh] keeps the bridge's link to the lock open for the reading; [shouldRetry] asks
     * once more after a failure; [shouldReport] and [shouldNotifyUser] tell the cloud whether the
     * reading is part of the setup flow (neither: it is).
     */
    fun getSignalStrength(
        lock: Lock,
        operation: Bridge.BridgeOperation,
        shouldReport: Boolean = true,
        shouldNotifyUser: Boolean = false,
        forceRefresh: Boolean = false,
        shouldRetry: Boolean = true,
    ): LiveData<AuResult<RemoteLockStatus>> {
        val result = MutableLiveData<AuResult<RemoteLockStatus>>()
        val isSetup = !shouldReport && shouldNotifyUser
        viewModelScope.launch {
            var answer = read(lock, operation, forceRefresh, isSetup)
            if (answer is AuResult.Failure && shouldRetry) answer = read(lock, operation, forceRefresh, isSetup)
            result.value = answer
        }
        return result
    }

    private suspend fun read(
        lock: Lock,
        operation: Bridge.BridgeOperation,
        keepAlive: Boolean,
        isSetup: Boolean,
    ): AuResult<RemoteLockStatus> =
        when (val answer = bridgeRepository.getBridgeRemoteData(lock, operation, keepAlive, isSetup)) {
            is AuResult.Success -> answer.value.error?.let { AuResult.Failure(IllegalStateException(it)) } ?: answer
            is AuResult.Failure -> answer
        }
}
