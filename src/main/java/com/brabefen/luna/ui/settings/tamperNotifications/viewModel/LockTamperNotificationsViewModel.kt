/*
 * Loads and changes the tamper notification settings of one lock through the cloud API. Both calls
 * first set a Processing state, then launch in the view model scope and hand the API's result to
 * publish, which turns it into Success or Error. The screen follows viewState.
 */
package com.brabefen.luna.ui.settings.tamperNotifications.viewModel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.model.policies.LockPolicyResponse
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.google.gson.JsonObject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * The lock's tamper notifications (door forced open, too many unlock attempts), which the cloud
 * keeps in the lock's policy. The lock is the one the screen's intent names.
 */
@HiltViewModel
class LockTamperNotificationsViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val api: BrabeFenAPIClientWrapper
) : ViewModel() {

    sealed class ViewState {
        data class Processing(val isUpdating: Boolean) : ViewState()
        data class Success(val lockPolicyResponse: LockPolicyResponse) : ViewState()
        data class Error(val error: Throwable) : ViewState()
    }

    /**
     * A missing id becomes an empty string rather than null, and the calls still run with it.
     */
    private val lockId: String = savedStateHandle.get<String>(LOCK_ID_KEY).orEmpty()

    /**
     * Starts as a load in progress, so the screen shows progress before the first fetch ends.
     */
    private val _viewState = MutableStateFlow<ViewState>(ViewState.Processing(isUpdating = false))
    val viewState: StateFlow<ViewState> = _viewState.asStateFlow()

    fun getLockPolicies() {
        _viewState.value = ViewState.Processing(isUpdating = false)
        viewModelScope.launch { publish(api.getLockPolicyResponseCoroutines(lockId)) }
    }

    /** Sends the settings given; one left null stays as it is. */
    fun updateLockPolicies(tamperDoorForcedOpen: Boolean? = null, tamperTooManyUnlockAttempts: Boolean? = null) {
        // Only the settings given are sent: updateLockPolicies(tamperDoorForcedOpen = true) sends
        // {"tamperDoorForcedOpen": true}, and with both null an empty object goes out.
        val changes = JsonObject().apply {
            tamperDoorForcedOpen?.let { addProperty("tamperDoorForcedOpen", it) }
            tamperTooManyUnlockAttempts?.let { addProperty("tamperTooManyUnlockAttempts", it) }
        }
        // isUpdating = true tells a change apart from the first load.
        _viewState.value = ViewState.Processing(isUpdating = true)
        viewModelScope.launch { publish(api.updateLockPolicy(lockId, changes)) }
    }

    /**
     * The policy the update call returns replaces the shown one, so no second fetch follows a
     * change.
     */
    private fun publish(result: AuResult<LockPolicyResponse>) {
        _viewState.value = when (result) {
            is AuResult.Success -> ViewState.Success(result.value)
            is AuResult.Failure -> ViewState.Error(result.error)
        }
    }

    companion object {
        private const val LOCK_ID_KEY = "com.brabefen.lock_extras_key"
    }
}
