/*
 * Keeps one alarm user's credentials and the hub's security areas for the screens of a credentials
 * flow, running each repository call in viewModelScope against AlarmRepository. Each call first
 * puts a processing or marker value in updateCredentials, then a success or failure built from the
 * repository's AuResult, so a screen watching that one flow sees each request start and end.
 * Answers are also kept in plain properties for callers that read them outside the flow. A delete
 * reports on its own flow and on updateCredentials, while only an update also emits its answer on
 * credentialsUpdated.
 */
package com.brabefen.luna.alarms.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.data.dto.AlarmCredentialType
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.data.dto.MessageResponse
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.gson.JsonObject
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * An alarm user's credentials (PIN code, key fob) and the areas they reach, shared by the screens of one
 * credentials flow: the hub's areas and the user's credentials are loaded into [updateCredentials], changes
 * are gathered in [updateUserCredentialsRequest] and sent by [updateAlarmUserCredentials], whose answer
 * [credentialsUpdated] announces (null when the update failed).
 */
@HiltViewModel
class DigitalPersonalCodeViewModel @Inject constructor(
    private val alarmRepository: AlarmRepository,
) : ViewModel() {

    /**
     * MAX_CODE_LENGTH is public because the code page passes it on as the field length; the
     * minimum is used only by the check below.
     */
    companion object {
        /** The longest code the alarm's keypad takes; the code fields stop there. */
        const val MAX_CODE_LENGTH = 6
        /**
         * With these bounds "1234" and "123456" pass, "123" and "1234567" fail on length, and
         * "12a4" fails because every character must be a digit.
         */
        private const val MIN_CODE_LENGTH = 4

        /** A code is 4 to 6 digits. */
        fun isValidPersonalCode(code: String): Boolean =
            code.length in MIN_CODE_LENGTH..MAX_CODE_LENGTH && code.all { it.isDigit() }
    }

    /** What [updateCredentials] last loaded or sent. */
    abstract class DigitalCodeViewModelState {
        /**
         * Initialization is the value before any load and after resetUpdateCredentialsState;
         * UpdateUserCredentials carries no data and only marks that an update was started.
         */
        object Initialization : DigitalCodeViewModelState()
        data class AlarmHubSecurityAreaResponseState(val securityAreas: List<SecurityArea>) : DigitalCodeViewModelState()
        data class CredentialsResponseState(val userCredentialsResponse: CredentialsResponse) : DigitalCodeViewModelState()
        object UpdateUserCredentials : DigitalCodeViewModelState()
        data class DeleteCredentialsResponseState(val response: MessageResponse) : DigitalCodeViewModelState()
    }

    /**
     * Starts as a success carrying Initialization, the same value resetUpdateCredentialsState puts
     * back.
     */
    private val updateCredentialsState = MutableStateFlow<ViewModelResult<DigitalCodeViewModelState>>(
        ViewModelResult.Success.forInitialization(DigitalCodeViewModelState.Initialization)
    )
    val updateCredentials: StateFlow<ViewModelResult<DigitalCodeViewModelState>> = updateCredentialsState.asStateFlow()

    /**
     * Kept apart from updateCredentials so a screen can follow only deletes;
     * deleteAlarmCredentials writes both flows.
     */
    private val deleteUserCredentialsState =
        MutableStateFlow<ViewModelResult<MessageResponse>>(ViewModelResult.Processing.forInitialization())
    val deleteUserCredentialsViewState: StateFlow<ViewModelResult<MessageResponse>> = deleteUserCredentialsState.asStateFlow()

    /**
     * With no replay, an answer emitted while nobody collects is lost; the one-slot buffer lets
     * emit return at once when a collector is still busy with the previous value.
     */
    private val credentialsUpdatedFlow = MutableSharedFlow<CredentialsResponse?>(extraBufferCapacity = 1)
    val credentialsUpdated: SharedFlow<CredentialsResponse?> = credentialsUpdatedFlow.asSharedFlow()

    /** The changes the next [updateAlarmUserCredentials] sends; emptied once sent. */
    var updateUserCredentialsRequest = JsonObject()
        /**
         * Only this class replaces the object; callers add properties to it in place, as the code
         * page does with type and pin.
         */
        private set

    /**
     * Null until getAlarmUserCredentials or an update succeeds; a failed call leaves the last
     * value in place.
     */
    var userCredentials: CredentialsResponse? = null
        private set

    var alarmSecurityAreas: List<SecurityArea> = emptyList()
        private set

    @JvmName("currentUserCredentials")
    fun getUserCredentials(): CredentialsResponse? = userCredentials

    fun getSecurityAreas(alarmId: String) {
        viewModelScope.launch {
            // Processing is set before the suspend call so observers see the load start; the
            // second assignment replaces it with the result.
            updateCredentialsState.value = ViewModelResult.Processing.forEvent()
            updateCredentialsState.value = when (val result = alarmRepository.getAlarmHubSecurityAreas(alarmId)) {
                is AuResult.Success -> {
                    alarmSecurityAreas = result.value
                    ViewModelResult.Success.forEvent(DigitalCodeViewModelState.AlarmHubSecurityAreaResponseState(result.value))
                }
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(result.error.message, result.error)
            }
        }
    }

    fun getAlarmUserCredentials(alarmId: String, userId: String) {
        viewModelScope.launch {
            updateCredentialsState.value = ViewModelResult.Processing.forEvent()
            updateCredentialsState.value = when (val result = alarmRepository.getAlarmUserCredentials(alarmId, userId)) {
                is AuResult.Success -> {
                    // Kept so later calls can read alarmId and credentialId from it, and passed to
                    // the repository for the database.
                    userCredentials = result.value
                    alarmRepository.saveAlarmUserCredentialsToDatabaseAsync(result.value)
                    ViewModelResult.Success.forEvent(DigitalCodeViewModelState.CredentialsResponseState(result.value))
                }
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(result.error.message, result.error)
            }
        }
    }

    fun updateAlarmUserCredentials(alarmId: String, credentialId: String) {
        // The gathered changes are taken and a fresh object is put in place before the coroutine
        // starts, so properties added while the request is in flight go into the next update, not
        // the one being sent.
        val request = updateUserCredentialsRequest
        updateUserCredentialsRequest = JsonObject()
        viewModelScope.launch {
            updateCredentialsState.value = ViewModelResult.Success.forEvent(DigitalCodeViewModelState.UpdateUserCredentials)
            when (val result = alarmRepository.updateAlarmUserCredentials(request, alarmId, credentialId)) {
                is AuResult.Success -> {
                    userCredentials = result.value
                    alarmRepository.saveAlarmUserCredentialsToDatabaseAsync(result.value)
                    updateCredentialsState.value =
                        ViewModelResult.Success.forEvent(DigitalCodeViewModelState.CredentialsResponseState(result.value))
                    // Emitted after the state flow is set, so a collector of credentialsUpdated
                    // finds updateCredentials already holding the new credentials.
                    credentialsUpdatedFlow.emit(result.value)
                }
                is AuResult.Failure -> {
                    updateCredentialsState.value = ViewModelResult.Failure.forEvent(result.error.message, result.error)
                    // Null tells collectors of credentialsUpdated that the update failed; the
                    // error itself is only in updateCredentials.
                    credentialsUpdatedFlow.emit(null)
                }
            }
        }
    }

    fun deleteAlarmCredentials(alarmId: String, credentialId: String, type: AlarmCredentialType) {
        viewModelScope.launch {
            deleteUserCredentialsState.value = ViewModelResult.Processing.forEvent()
            updateCredentialsState.value = ViewModelResult.Processing.forEvent()
            when (val result = alarmRepository.deleteAlarmUserCredentials(alarmId, credentialId, type.value)) {
                is AuResult.Success -> {
                    deleteUserCredentialsState.value = ViewModelResult.Success.forEvent(result.value)
                    updateCredentialsState.value =
                        ViewModelResult.Success.forEvent(DigitalCodeViewModelState.DeleteCredentialsResponseState(result.value))
                }
                is AuResult.Failure -> {
                    deleteUserCredentialsState.value = ViewModelResult.Failure.forEvent(result.error.message, result.error)
                    updateCredentialsState.value = ViewModelResult.Failure.forEvent(result.error.message, result.error)
                }
            }
        }
    }

    /** Back to the state before anything was loaded, so a screen opened next does not act on an old answer. */
    fun resetUpdateCredentialsState() {
        updateCredentialsState.value = ViewModelResult.Success.forInitialization(DigitalCodeViewModelState.Initialization)
    }
}
