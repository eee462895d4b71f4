/*
 * Keeps two independent state flows for a lock's Dots: the list result, and where the
 * rename/remove screen stands. getAssociatedDots sets Processing at once, then sets Success or
 * Failure from api.getLockDots in viewModelScope. updateDotInfo and deleteDot first set Renaming
 * or Removing, then set the outcome through succeeded, which turns a thrown error or a non-2xx
 * response into false. Screens reset these flows before reuse: initGetAssociatedDotsState before a
 * retry, and initialiseRenameRemoveScreenViewState before the rename/remove screen opens. A
 * successful delete also drops the Dot from the lock stored on the phone.
 */
package com.brabefen.luna.dot.settings.viewmodel

import androidx.lifecycle.viewModelScope
import com.brabefen.luna.Injector
import com.brabefen.luna.dot.model.DotData
import com.brabefen.luna.dot.onboarding.viewmodel.DotViewModel
import com.brabefen.luna.network.http.BrabeFenAPI
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.gson.JsonObject
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import retrofit2.Response

/**
 * The Dots of a lock's settings: lists the Dots paired with the lock, renames and removes them, and
 * pairs new ones as onboarding does.
 */
@HiltViewModel(assistedFactory = DotSettingsViewModelFactory::class)
class DotSettingsViewModel @AssistedInject constructor(
    @Assisted lockId: String,
    api: BrabeFenAPI,
    deviceResourceRepository: DeviceResourceRepository,
) : DotViewModel(lockId, api, deviceResourceRepository) {

    /** Where the rename/remove screen stands. */
    sealed class RenameRemoveScreenViewState {
        /**
         * Ready is the idle state and the starting value, and callers reset to it.
         */
        data object Ready : RenameRemoveScreenViewState()
        data object Renaming : RenameRemoveScreenViewState()
        data class RenamingSuccess(val newDotName: String) : RenameRemoveScreenViewState()
        data class RenamingError(val newDotName: String) : RenameRemoveScreenViewState()
        data object Removing : RenameRemoveScreenViewState()
        data object RemovingSuccess : RenameRemoveScreenViewState()
        data object RemovingError : RenameRemoveScreenViewState()
    }

    /**
     * Null means no load has been asked for yet; the list screen shows only its frame for it.
     */
    private val mutableDotListResult = MutableStateFlow<ViewModelResult<List<DotData>>?>(null)
    val dotListResult: StateFlow<ViewModelResult<List<DotData>>?> = mutableDotListResult.asStateFlow()

    private val mutableRenameRemoveScreenViewState =
        MutableStateFlow<RenameRemoveScreenViewState>(RenameRemoveScreenViewState.Ready)
    val renameRemoveScreenViewState: StateFlow<RenameRemoveScreenViewState> =
        mutableRenameRemoveScreenViewState.asStateFlow()

    /**
     * Back to null, so a retry starts from "nothing loaded" before getAssociatedDots moves it to
     * Processing.
     */
    fun initGetAssociatedDotsState() {
        mutableDotListResult.value = null
    }

    fun getAssociatedDots() {
        // Processing is set before the launch, so the spinner shows at once. Calls are not merged:
        // if two requests overlap, whichever finishes last sets the value.
        mutableDotListResult.value = ViewModelResult.Processing.forEvent()
        viewModelScope.launch {
            mutableDotListResult.value = runCatching { api.getLockDots(lockId) }.fold(
                onSuccess = { response ->
                    val dots = response.body()
                    if (response.isSuccessful && dots != null) {
                        // Success needs both a 2xx status and a non-null body; a 2xx with no body
                        // counts as a failure.
                        ViewModelResult.Success.forEvent(dots)
                    } else {
                        // The message carries the HTTP status, e.g. a 404 gives "Listing the Dots
                        // failed: 404".
                        ViewModelResult.Failure.forEvent("Listing the Dots failed: ${response.code()}")
                    }
                },
                onFailure = { error -> ViewModelResult.Failure.forEvent("Listing the Dots failed", error) }
            )
        }
    }

    /**
     * Clears the outcome of an earlier rename or remove, such as RemovingSuccess, so the screen
     * does not act on it again.
     */
    fun initialiseRenameRemoveScreenViewState() {
        mutableRenameRemoveScreenViewState.value = RenameRemoveScreenViewState.Ready
    }

    fun updateDotInfo(dotId: String, newName: String) {
        mutableRenameRemoveScreenViewState.value = RenameRemoveScreenViewState.Renaming
        // The request body is {"name": newName}. The name is sent as given, with no trimming and
        // no check for empty text.
        val body = JsonObject().apply { addProperty("name", newName) }
        viewModelScope.launch {
            mutableRenameRemoveScreenViewState.value =
                if (succeeded { api.putLockDot(lockId, dotId, body) }) {
                    // Both outcomes carry the requested name, so the screen can show it whether
                    // the rename worked or not.
                    RenameRemoveScreenViewState.RenamingSuccess(newName)
                } else {
                    RenameRemoveScreenViewState.RenamingError(newName)
                }
        }
    }

    fun deleteDot(dotId: String) {
        mutableRenameRemoveScreenViewState.value = RenameRemoveScreenViewState.Removing
        viewModelScope.launch {
            mutableRenameRemoveScreenViewState.value =
                if (succeeded { api.deleteLockDot(lockId, dotId) }) {
                    // The stored lock drops the Dot at once, so its next tap no longer finds the lock before the next sync.
                    with(Injector.appEntryPoint.lockRepository()) {
                        // If no lock is stored for lockId, nothing changes locally, but the state
                        // still becomes RemovingSuccess.
                        lockFromDB(lockId)?.let { it.removeAssociatedDot(dotId); writeToDBAsync(it) }
                    }
                    RenameRemoveScreenViewState.RemovingSuccess
                } else {
                    RenameRemoveScreenViewState.RemovingError
                }
        }
    }

    /**
     * True only when the call returns a response whose isSuccessful holds. Thrown errors are
     * logged and give false; a non-2xx response also gives false but is not logged.
     */
    private suspend fun succeeded(call: suspend () -> Response<*>): Boolean =
        runCatching { call().isSuccessful }
            .onFailure { LOG.error("[YaleDot.DotSettingsViewModel] The Dot call failed", it) }
            .getOrDefault(false)

    companion object {
        private val LOG = LoggerFactory.getLogger(DotSettingsViewModel::class.java)
    }
}
