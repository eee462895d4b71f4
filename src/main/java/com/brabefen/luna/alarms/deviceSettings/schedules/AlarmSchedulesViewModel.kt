/*
 * Holds one draft alarm schedule together with the screen state for listing, creating, editing,
 * saving and deleting schedules. A draft is started by addNewPendingSchedule or editAlarmSchedule.
 * The set* and selectArea calls then change it by copying, and they do nothing while no draft
 * exists. Repository calls run in viewModelScope on the injected dispatcher and move viewState
 * through Progress or DeleteProgress to Loaded, Success or a typed Error.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.model.ArmStateRequest
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.orchestra.util.mapBoth
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.toMinuteOfDay
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.DayOfWeek
import java.time.LocalTime
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel
class AlarmSchedulesViewModel @Inject constructor(
    private val repository: AlarmSchedulesRepository,
    private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(AlarmSchedulesViewModel::class.java)
    }

    /**
     * Set by editAlarmSchedule, read by the UI, and passed into Pending by clearError.
     */
    var editMode: Boolean = false
        private set

    /**
     * Holds the draft being created or edited. It is null until a draft is started, and every
     * setter leaves a null value unchanged.
     */
    private val _pendingAlarmSchedule = MutableStateFlow<AlarmScheduleData?>(null)
    val pendingAlarmSchedule: StateFlow<AlarmScheduleData?> = _pendingAlarmSchedule.asStateFlow()

    private val _viewState = MutableStateFlow<AlarmScheduleViewState>(AlarmScheduleViewState.Progress)
    val viewState: StateFlow<AlarmScheduleViewState> = _viewState.asStateFlow()

    fun addNewPendingSchedule(alarmId: String) {
        _pendingAlarmSchedule.value = AlarmScheduleData(alarmId = alarmId)
        _viewState.value = AlarmScheduleViewState.Pending()
    }

    fun clearEdit() {
        editMode = false
    }

    fun clearError() {
        // Only an error is replaced. Any other state, such as Progress during a save, is left
        // alone so that dismissing an error late cannot hide it.
        if (_viewState.value is AlarmScheduleViewState.Error) {
            _viewState.value = AlarmScheduleViewState.Pending(editMode)
        }
    }

    fun deletePendingSchedule(): Job = viewModelScope.launch(dispatcher) {
        // With nothing pending, or a pending schedule that has no id, the repository is not
        // called and the view state does not change.
        val pendingDelete = _pendingAlarmSchedule.value ?: return@launch
        val scheduleId = pendingDelete.id ?: return@launch
        // DeleteProgress, rather than Progress, lets the screen tell a delete apart from a load or
        // a save.
        _viewState.update { AlarmScheduleViewState.DeleteProgress }
        val resultSaved = repository.deleteAlarmSchedule(scheduleId)
        resultSaved.mapBoth(
            onSuccess = {
                _viewState.update { AlarmScheduleViewState.Success }
            },
            onFailure = { failure ->
                logger.error("Failed to delete schedule ${failure.error.message}")
                _viewState.update { AlarmScheduleViewState.Error(AlarmScheduleError.DELETE) }
            }
        )
    }

    fun editAlarmSchedule(alarmScheduleData: AlarmScheduleData) {
        editMode = true
        _viewState.value = AlarmScheduleViewState.Pending(true)
        _pendingAlarmSchedule.value = alarmScheduleData
    }

    fun loadAlarmSchedules(houseId: String): Job = viewModelScope.launch(dispatcher) {
        _viewState.value = AlarmScheduleViewState.Progress

        // On failure only the LOAD kind is kept, and the repository's error detail is dropped.
        when (val result = repository.getSchedules(houseId)) {
            is AuResult.Success -> {
                _viewState.value = AlarmScheduleViewState.Loaded(schedules = result.value)
            }
            is AuResult.Failure -> {
                _viewState.value = AlarmScheduleViewState.Error(AlarmScheduleError.LOAD)
            }
        }
    }

    fun savePendingSchedule(houseId: String): Job = viewModelScope.launch(dispatcher) {
        val pendingAlarm = _pendingAlarmSchedule.value ?: return@launch
        _viewState.value = AlarmScheduleViewState.Progress

        // On success, saveSchedule has already replaced the draft with a fresh one before Success
        // is published.
        if (saveSchedule(houseId, pendingAlarm)) {
            _viewState.value = AlarmScheduleViewState.Success
        } else {
            _viewState.value = AlarmScheduleViewState.Error(AlarmScheduleError.SAVE)
        }
    }

    fun selectArea(area: SecurityArea, add: Boolean) {
        // Because the update uses ?.copy, the draft stays null if none exists. Removing an id that
        // is not present leaves areaIDs as it was.
        _pendingAlarmSchedule.update { current ->
            current?.copy(
                areaIDs = if (add) {
                    current.areaIDs + area.areaId
                } else {
                    current.areaIDs - area.areaId
                }
            )
        }
    }

    fun setAction(action: ArmStateRequest) {
        _pendingAlarmSchedule.update { it?.copy(action = action) }
    }

    fun setDays(days: Set<DayOfWeek>) {
        _pendingAlarmSchedule.update { it?.copy(activationDays = days) }
    }

    fun setName(name: String) {
        _pendingAlarmSchedule.update { it?.copy(name = name) }
    }

    fun setTime(time: LocalTime) {
        _pendingAlarmSchedule.update { it?.copy(activationTime = time) }
    }

    suspend fun saveSchedule(houseId: String, schedule: AlarmScheduleData): Boolean {
        logger.debug("save, {}", schedule)
        // Edit mode is cleared before the repository call, so it ends up off whether or not the
        // save succeeds.
        clearEdit()
        return when (repository.saveAlarmSchedule(houseId, schedule)) {
            is AuResult.Failure -> false
            is AuResult.Success -> {
                // Reset to a fresh pending schedule for the same alarm
                _pendingAlarmSchedule.value = AlarmScheduleData(alarmId = schedule.alarmId)
                true
            }
        }
    }

    /**
     * Returns true when another cached schedule fires in the same minute as newScheduleTime on at
     * least one day it shares with the draft. For example, an existing 07:30 Monday–Friday
     * schedule conflicts with a draft for Friday and Saturday at 07:30, because both include
     * Friday. It reads repository.latestScheduleResult without making a new request.
     */
    fun checkForScheduleConflicts(newScheduleTime: LocalTime): Boolean {
        val pendingSchedule = _pendingAlarmSchedule.value ?: return false
        // Excluding the draft's own id stops an edited schedule from conflicting with its stored
        // copy. When the draft has no id, cached schedules with no id are dropped as well.
        val schedules = repository.latestScheduleResult.filterNot { it.id == pendingSchedule.id }
        return schedules.any { schedule ->
            schedule.activationTime?.toMinuteOfDay() == newScheduleTime.toMinuteOfDay() &&
                schedule.activationDays.intersect(pendingSchedule.activationDays).isNotEmpty()
        }
    }
}
