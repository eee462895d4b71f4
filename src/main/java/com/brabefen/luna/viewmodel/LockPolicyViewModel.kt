package com.brabefen.luna.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.model.policies.LockPolicyResponse
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.google.gson.JsonObject
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.launch

/**
 * The owner's policy for one lock as the cloud keeps it: the latch time, whether entry codes are
 * hidden and whether remote access needs the phone's authentication. Loaded when made; each change
 * is sent to the cloud and its answer becomes the new state.
 */
@HiltViewModel(assistedFactory = LockPolicyViewModelFactory::class)
class LockPolicyViewModel @AssistedInject constructor(
    @Assisted private val lockId: String,
    private val api: BrabeFenAPIClientWrapper
) : ViewModel() {

    private val latchTimeResult = MutableLiveData<AuResult<Int>>()
    private val hideEntryCodeResult = MutableLiveData<AuResult<Boolean>>()
    private val secureModeResult = MutableLiveData<AuResult<Boolean>>()

    val latchTime: LiveData<AuResult<Int>> = latchTimeResult
    val hideEntryCodeEnabled: LiveData<AuResult<Boolean>> = hideEntryCodeResult
    val secureModeEnabled: LiveData<AuResult<Boolean>> = secureModeResult

    init {
        getLatestLockPolicy()
    }

    fun getLatestLockPolicy() {
        viewModelScope.launch { publish(api.getLockPolicyResponseCoroutines(lockId)) }
    }

    fun updateLatchTime(latchTime: Int) = update(JsonObject().apply { addProperty("latchTime", latchTime) })

    fun updateHideEntryCode(hideEntryCodes: Boolean) = update(JsonObject().apply { addProperty("hideEntryCodes", hideEntryCodes) })

    fun updateSecureRemoteAccess(secureRemoteAccess: Boolean) =
        update(JsonObject().apply { addProperty("secureRemoteAccess", secureRemoteAccess) })

    fun updateHindEntryCodeAndSecureRemoteAccess(secureRemoteAccess: Boolean, hideEntryCodes: Boolean) =
        update(JsonObject().apply {
            addProperty("secureRemoteAccess", secureRemoteAccess)
            addProperty("hideEntryCodes", hideEntryCodes)
        })

    private fun update(changes: JsonObject) {
        viewModelScope.launch { publish(api.updateLockPolicy(lockId, changes)) }
    }

    /** A policy without a latch time fails the latch time only, so the lock's own value is read instead. */
    private fun publish(result: AuResult<LockPolicyResponse>) {
        when (result) {
            is AuResult.Success -> {
                val policy = result.value
                latchTimeResult.value = policy.latchTime?.let { AuResult.Success(it) }
                    ?: AuResult.Failure(IllegalStateException("The lock policy has no latch time"))
                hideEntryCodeResult.value = AuResult.Success(policy.hideEntryCodes)
                secureModeResult.value = AuResult.Success(policy.secureRemoteAccess)
            }
            is AuResult.Failure -> {
                latchTimeResult.value = result
                hideEntryCodeResult.value = result
                secureModeResult.value = result
            }
        }
    }
}

@AssistedFactory
interface LockPolicyViewModelFactory {
    fun create(lockId: String): LockPolicyViewModel
}
