/*
 * Drives a settings screen for one kind of scheduled action on one lock and publishes each step as
 * a BaseScheduledActionUIState through uiState. At creation it loads the lock from the local
 * database. It keeps a staged schedule that the user edits and compares it with savedSchedule, the
 * last schedule known from the backend. Backend work runs through callback-based use-case methods,
 * each launched on viewModelScope with the injected dispatcher: saving posts and then confirms,
 * while loading filters the lock's actions by actionType. updateData is the only method here that
 * assigns savedSchedule, and it always sets the staged copy in the same step.
 */
package com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import biweekly.util.DayOfWeek
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.scheduledLockUnLock.data.ScheduledActionRepository
import com.brabefen.luna.ui.settings.scheduledLockUnLock.extension.getDefaultUiScheduledOperation
import com.brabefen.luna.ui.settings.scheduledLockUnLock.extension.setTimeAsLocalTime
import com.brabefen.luna.ui.settings.scheduledLockUnLock.extension.toScheduledActionData
import com.brabefen.luna.ui.settings.scheduledLockUnLock.extension.toScheduledOperationDto
import com.brabefen.luna.ui.settings.scheduledLockUnLock.extension.toSortedAbbreviationList
import com.brabefen.luna.ui.settings.scheduledLockUnLock.extension.toUiScheduledOperation
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.AddScheduledLockActionRequest
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledLockUnLockAction
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledOperationDto
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.UiScheduledOperation
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.UpdateScheduledActionRequest
import com.brabefen.luna.ui.settings.scheduledLockUnLock.unlockAtATime.viewModel.UnLockAtATimeViewModel
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.joda.time.LocalTime
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * actionType decides which of the lock's scheduled actions is read, matched and written. lockId is
 * used only for the first local database read; later backend calls use lock.id instead.
 */
open class BaseScheduledActionViewModel(
    val dispatcher: CoroutineDispatcher,
    private val scheduledActionRepository: ScheduledActionRepository,
    val lockRepository: LockRepository,
    private val lockId: String,
    private val actionType: ScheduledActionDto
    ) : ViewModel() {

    companion object {
        private val logger = LoggerFactory.getLogger(UnLockAtATimeViewModel::class.java)
        /**
         * Compared with the HTTP status of an HttpException cause when a post fails, so that a 409
         * reply becomes ConflictErrorState instead of the generic ErrorState.
         */
        const val CONFLICT_ERROR_CODE: Int = 409
    }

    /**
     * Null means the backend has no schedule of this action type for the lock. Within this class
     * only updateData assigns it, after a load, a confirmed save or a delete.
     */
    internal var savedSchedule: UiScheduledOperation? = null
    /**
     * Working copy edited by the time and day setters. It starts from the default schedule and is
     * reset to it whenever updateData receives null.
     */
    var stagedUiScheduleData = getDefaultUiScheduledOperation()
        private set
    /**
     * Assigned only when the local read in init succeeds. loadBeScheduledAction,
     * backendPostScheduledActionUseCase and the default argument of
     * backendGetScheduledActionUseCase read lock.id, so calling them before LockReady, or after
     * ErrorInitializingLock, throws UninitializedPropertyAccessException.
     */
    lateinit var lock: Lock

    /**
     * Set to true by post, confirm and delete failures and back to false by load failures; nothing
     * in this class reads it.
     */
    var isUpdateScheduleError = false

    val _uiState = MutableStateFlow<BaseScheduledActionUIState>(BaseScheduledActionUIState.Initialization)
    val uiState = _uiState.asStateFlow()

    init {
        // The database read runs off the caller's thread, so uiState stays Initialization until it
        // finishes and then moves to LockReady or ErrorInitializingLock.
        viewModelScope.launch(dispatcher) {
            // Load the lock from the local DB
            val lockFromDb = lockRepository.lockFromDB(lockId)
            if (lockFromDb != null) {
                lock = lockFromDb
                _uiState.value = BaseScheduledActionUIState.LockReady
            } else {
                logger.error("Failed to fetch Lock from Local DB")
                this@BaseScheduledActionViewModel._uiState.value =
                    BaseScheduledActionUIState.ErrorInitializingLock
            }
        }
    }

    /**
     * Every state the screen can show. Processing.isSaving is true for save and delete and false
     * for the initial backend load.
     */
    sealed class BaseScheduledActionUIState {
        data class Processing(val isSaving: Boolean) : BaseScheduledActionUIState()
        data class ActiveScheduleState(val schedule: UiScheduledOperation) : BaseScheduledActionUIState()
        object Initialization : BaseScheduledActionUIState()
        data class UnSavedChanges(val schedule: UiScheduledOperation) : BaseScheduledActionUIState()
        object ChangesSavedState : BaseScheduledActionUIState()
        object ErrorState : BaseScheduledActionUIState()
        object ConflictErrorState : BaseScheduledActionUIState()
        object ClearErrorState : BaseScheduledActionUIState()
        object ErrorNoNetworkConnection : BaseScheduledActionUIState()
        object ErrorInitializingLock : BaseScheduledActionUIState()
        object ErrorNoBLConnection : BaseScheduledActionUIState()
        object LockReady : BaseScheduledActionUIState()
    }

    fun onTimeSelectionUpdated(localTime: LocalTime) {
        // Each edit replaces the staged copy and then re-derives the state, so the screen always
        // reflects the comparison with savedSchedule.
        stagedUiScheduleData = stagedUiScheduleData.setTimeAsLocalTime(localTime)
        refreshUiState()
    }

    fun onDaySelectionUpdated(selectedDays: List<DayOfWeek>) {
        stagedUiScheduleData = stagedUiScheduleData.copy(
            recurrence = selectedDays.toSortedAbbreviationList()
        )
        refreshUiState()
    }

    /**
     * An empty recurrence or a staged copy equal to savedSchedule (compared with ==) both yield
     * Initialization; anything else yields UnSavedChanges. For example, if the saved schedule is
     * Monday at 08:00 and the user changes the time to 09:00, the result is UnSavedChanges.
     * Changing it back to 08:00 returns the state to Initialization.
     */
    fun refreshUiState() {
        if (stagedUiScheduleData.recurrence.isEmpty()) {
            _uiState.value = BaseScheduledActionUIState.Initialization
        } else if (savedSchedule == stagedUiScheduleData) {
            _uiState.value = BaseScheduledActionUIState.Initialization
        } else {
            _uiState.value = BaseScheduledActionUIState.UnSavedChanges(stagedUiScheduleData)
        }
    }

    /**
     * Without a saved schedule, the switch either starts a fresh default draft or clears the
     * screen; the early return keeps the saved-schedule branches from running.
     */
    fun onSwitchStateUpdated(isEnabled: Boolean) {
        // No schedule saved on BE
        if (savedSchedule == null) {
            // User enables schedule, start from the default schedule
            if (isEnabled) {
                stagedUiScheduleData = getDefaultUiScheduledOperation()
                _uiState.value = BaseScheduledActionUIState.UnSavedChanges(stagedUiScheduleData)
            } else {
                _uiState.value = BaseScheduledActionUIState.Initialization
            }
            return
        }

        if (isEnabled) {
            // With a saved schedule, switching on shows that schedule as active, while switching
            // off presents the current staged copy as unsaved changes.
            savedSchedule?.apply {
                _uiState.value = BaseScheduledActionUIState.ActiveScheduleState(this)
            }
        } else {
            _uiState.value = BaseScheduledActionUIState.UnSavedChanges(stagedUiScheduleData)
        }
    }

    /**
     * The id defaults to the saved schedule's id. When it is null, the state goes straight from
     * Processing to ErrorState and no request is made.
     */
    fun deleteBeScheduledAction(scheduleId: String? = savedSchedule?.scheduleId) {
        _uiState.value = BaseScheduledActionUIState.Processing(isSaving = true)
        scheduleId?.apply {
            backendDeleteScheduleUseCase(
                scheduleId,
                onSuccess = {
                    // Update local data to be empty schedule
                    updateData()
                    _uiState.value = BaseScheduledActionUIState.ChangesSavedState
                },
                onFailure = {
                    if (it is ViewModelException && it.suplErrCode == 3) {
                        // Failures carrying supplemental error code 3 are shown as
                        // ErrorNoNetworkConnection; all other failures are shown as ErrorState.
                        _uiState.value = BaseScheduledActionUIState.ErrorNoNetworkConnection
                    } else {
                        _uiState.value = BaseScheduledActionUIState.ErrorState
                    }
                }
            )
        } ?: run {
            _uiState.value = BaseScheduledActionUIState.ErrorState
        }
    }

    /**
     * Unlike backendGetScheduledActionUseCase, this method writes state directly. A matching
     * action updates both copies and shows it as active; no match shows Initialization.
     */
    fun loadBeScheduledAction() {
        _uiState.value = BaseScheduledActionUIState.Processing(false)
        viewModelScope.launch(dispatcher) {
            val result = scheduledActionRepository.getScheduledActionByLockId(lock.id)
            try {
                when (result) {
                    is AuResult.Success -> {
                        // find returns the first action whose action equals this view model's
                        // actionType, so only one schedule per type is considered.
                        val action = result.value.find { it.action == actionType.toScheduledLockAction() }
                        if (action != null) {
                            updateData(action.toUiScheduledOperation())
                            _uiState.value = BaseScheduledActionUIState.ActiveScheduleState(action.toUiScheduledOperation())
                        } else {
                            // no active schedule
                            _uiState.value = BaseScheduledActionUIState.Initialization
                        }
                    }
                    is AuResult.Failure -> {
                        val exception = ViewModelException(
                            OperationType.EVENT,
                            result.error,
                            DefaultSupplementalErrorCodeMapper(result.error)
                        )
                        logger.error("Failed to fetch Lock Schedule")
                        // A load failure clears the flag that post, confirm and delete failures
                        // set.
                        isUpdateScheduleError = false
                        if (exception.suplErrCode == 3) {
                            _uiState.value = BaseScheduledActionUIState.ErrorNoNetworkConnection
                        } else {
                            _uiState.value = BaseScheduledActionUIState.ErrorState
                        }
                    }
                }
            } catch (exception: Exception) {
                val viewModelException = ViewModelException(
                    OperationType.EVENT,
                    exception,
                    DefaultSupplementalErrorCodeMapper(exception)
                )
                logger.error("Failed to fetch Lock Schedule")
                isUpdateScheduleError = false
                if (viewModelException.suplErrCode == 3) {
                    _uiState.value = BaseScheduledActionUIState.ErrorNoNetworkConnection
                } else {
                    _uiState.value = BaseScheduledActionUIState.ErrorState
                }
            }
        }
    }

    /**
     * Two-step save: the post creates the schedule and returns its scheduleId, which the confirm
     * call then uses. The optional flag removes a posted but unconfirmed entry when confirmation
     * fails.
     */
    fun saveBeScheduledAction(
        deleteEntryOnFailedConfirmation: Boolean = false,
        scheduledOperationDto: ScheduledOperationDto = stagedUiScheduleData.toScheduledOperationDto(actionType)
    ) {
        _uiState.value = BaseScheduledActionUIState.Processing(isSaving = true)
        backendPostScheduledActionUseCase(
            scheduledOperationDto,
            onSuccess = {
                // Confirm the schedule
                backendConfirmScheduleUseCase(
                    it.scheduleId,
                    scheduledOperationDto,
                    onSuccess = {
                        updateData(it.toUiScheduledOperation())
                        _uiState.value = BaseScheduledActionUIState.ChangesSavedState
                    },
                    onFailure = { _ ->
                        _uiState.value = BaseScheduledActionUIState.ErrorState
                        if (deleteEntryOnFailedConfirmation) {
                            // delete the unconfirmed schedule
                            backendDeleteScheduleUseCase(
                                it.scheduleId,
                                onSuccess = {},
                                onFailure = {}
                            )
                        }
                    }
                )
            },
            onFailure = {
                if (it is ViewModelException && it.suplErrCode == 3) {
                    _uiState.value = BaseScheduledActionUIState.ErrorNoNetworkConnection
                } else {
                    // The HTTP status is read from the exception's cause. For example, a 409 cause
                    // gives ConflictErrorState, while a 500 cause, or a cause that is not an
                    // HttpException (giving null), gives ErrorState.
                    val failureCode = (it.cause as? HttpException)?.code()
                    when (failureCode) {
                        CONFLICT_ERROR_CODE -> {
                            _uiState.value = BaseScheduledActionUIState.ConflictErrorState
                        }
                        else -> {
                            _uiState.value = BaseScheduledActionUIState.ErrorState
                        }
                    }
                }
            }
        )
    }

    /**
     * Sends the chosen action and its schedule data for an already posted scheduleId. It reports
     * only success or failure, so callers must build their own result from data they already hold.
     */
    fun backendConfirmScheduleUseCase(
        scheduleId: String,
        scheduledOperationDto: ScheduledOperationDto,
        onSuccess: () -> Unit,
        onFailure: (Exception) -> Unit,
    ) {
        viewModelScope.launch(dispatcher) {
            val result = scheduledActionRepository.confirmScheduledActionState(
                scheduleId,
                UpdateScheduledActionRequest(
                    scheduledOperationDto.actionType.toScheduledLockAction(),
                    scheduledOperationDto.toScheduledActionData()
                )
            )
            // The callbacks run inside the try, so an exception thrown by onSuccess is caught,
            // logged and passed to onFailure as well.
            try {
                when (result) {
                    is AuResult.Success -> {
                        onSuccess.invoke()
                    }
                    is AuResult.Failure -> {
                        // Each repository Failure is wrapped with the EVENT operation type and a
                        // DefaultSupplementalErrorCodeMapper, so callers can check suplErrCode the
                        // same way for returned and thrown errors.
                        val exception = ViewModelException(
                            OperationType.EVENT,
                            result.error,
                            DefaultSupplementalErrorCodeMapper(result.error)
                        )
                        logger.error("Failed to save Lock Schedule to BE", exception)
                        isUpdateScheduleError = true

                        onFailure.invoke(exception)
                    }
                }
            } catch (exception: Exception) {
                val viewModelException = ViewModelException(
                    OperationType.EVENT,
                    exception,
                    DefaultSupplementalErrorCodeMapper(exception)
                )
                logger.error("Failed to save Lock Schedule to BE", viewModelException)
                isUpdateScheduleError = true
                onFailure.invoke(viewModelException)
            }
        }
    }

    /**
     * Same wrapping and flag handling as confirm. Both the user's delete and the cleanup after a
     * failed confirm reach the backend through this method.
     */
    fun backendDeleteScheduleUseCase(
        scheduleId: String,
        onSuccess: () -> Unit,
        onFailure: (Exception) -> Unit,
    ) {
        viewModelScope.launch(dispatcher) {
            val result = scheduledActionRepository.deleteScheduledActionByScheduleId(
                scheduleId
            )
            try {
                when (result) {
                    is AuResult.Success -> {
                        onSuccess.invoke()
                    }
                    is AuResult.Failure -> {
                        val exception = ViewModelException(
                            OperationType.EVENT,
                            result.error,
                            DefaultSupplementalErrorCodeMapper(result.error)
                        )
                        logger.error("Failed to delete Lock Schedule from BE", exception)
                        isUpdateScheduleError = true

                        onFailure.invoke(exception)
                    }
                }
            } catch (exception: Exception) {
                val viewModelException = ViewModelException(
                    OperationType.EVENT,
                    exception,
                    DefaultSupplementalErrorCodeMapper(exception)
                )
                logger.error("Failed to delete Lock Schedule from BE", viewModelException)
                isUpdateScheduleError = true
                onFailure.invoke(viewModelException)
            }
        }
    }

    /**
     * Only reports through callbacks and never touches uiState or isUpdateScheduleError, unlike
     * loadBeScheduledAction, which issues the same request.
     */
    fun backendGetScheduledActionUseCase(
        lockId: String = lock.id,
        onSuccess: (ScheduledLockUnLockAction?) -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        viewModelScope.launch(dispatcher) {
            val result = scheduledActionRepository.getScheduledActionByLockId(lockId)
            try {
                when (result) {
                    is AuResult.Success -> {
                        // apply is used on a nullable value without a safe call, so onSuccess is
                        // invoked with null when no action of this type exists.
                        result.value.find { it.action == actionType.toScheduledLockAction() }.apply {
                            onSuccess.invoke(this)
                        }
                    }
                    is AuResult.Failure -> {
                        val exception = ViewModelException(
                            OperationType.EVENT,
                            result.error,
                            DefaultSupplementalErrorCodeMapper(result.error)
                        )
                        logger.error("Failed to fetch Lock Schedule from BE", exception)
                        onFailure.invoke(exception)
                    }
                }
            } catch (exception: Exception) {
                val viewModelException = ViewModelException(
                    OperationType.EVENT,
                    exception,
                    DefaultSupplementalErrorCodeMapper(exception)
                )
                logger.error("Failed to fetch Lock Schedule from BE", viewModelException)
                onFailure.invoke(viewModelException)
            }
        }
    }

    /**
     * Creates the schedule on the backend for lock.id. On success, the returned action, including
     * its new scheduleId, is handed to onSuccess for the confirm step.
     */
    fun backendPostScheduledActionUseCase(
        scheduledOperationDto: ScheduledOperationDto,
        onSuccess: (ScheduledLockUnLockAction) -> Unit,
        onFailure: (Exception) -> Unit,
    ) {
        viewModelScope.launch(dispatcher) {
            val result = scheduledActionRepository.addScheduledLockAction(
                lockId = lock.id,
                AddScheduledLockActionRequest(
                scheduledOperationDto.actionType.toScheduledLockAction(),
                scheduledOperationDto.toScheduledActionData()
            )
            )
            try {
                when (result) {
                    is AuResult.Success -> {
                        onSuccess.invoke(result.value)
                    }
                    is AuResult.Failure -> {
                        val exception = ViewModelException(
                            OperationType.EVENT,
                            result.error,
                            DefaultSupplementalErrorCodeMapper(result.error)
                        )
                        logger.error("Failed to post Lock Schedule to BE", exception)
                        // Any post failure marks isUpdateScheduleError true before the caller maps
                        // the error to a screen state.
                        isUpdateScheduleError = true

                        onFailure.invoke(exception)
                    }
                }
            } catch (exception: Exception) {
                val viewModelException = ViewModelException(
                    OperationType.EVENT,
                    exception,
                    DefaultSupplementalErrorCodeMapper(exception)
                )
                logger.error("Failed to post Lock Schedule to BE", viewModelException)
                isUpdateScheduleError = true

                onFailure.invoke(viewModelException)
            }
        }
    }

    /**
     * With data, both savedSchedule and the staged copy point to the same value, so refreshUiState
     * reports no unsaved changes. With null, both are reset: the staged copy to a fresh default
     * and savedSchedule to null.
     */
    @VisibleForTesting
    fun updateData(data: UiScheduledOperation? = null) {
        data?.apply {
            stagedUiScheduleData = this
            savedSchedule = this
        } ?: run {
            stagedUiScheduleData = getDefaultUiScheduledOperation()
            savedSchedule = null
        }
    }
}
