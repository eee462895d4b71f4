/*
 * Holds the state for listing and editing one house's camera schedules: a schedule being built,
 * the house's cameras, and a view state, each exposed to screens as a read-only flow. The setter
 * methods replace the pending schedule with an updated copy. Load, save and delete run on the
 * injected dispatcher: each sets a progress state first, then replaces it with Loaded, Success or
 * Error depending on the repository result. Edit mode is switched on by editCameraSchedule and off
 * by clearEdit or by any save attempt, and clearError uses it to pick which Pending state to
 * restore.
 */
package com.brabefen.luna.cameras.settings.schedules

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.orchestra.util.mapBoth
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.DayOfWeek
import java.time.LocalTime
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

@HiltViewModel
class CameraSchedulesViewModel @Inject constructor(
    private val schedulesRepository: CameraSchedulesRepository,
    private val doorbellRepository: DoorbellRepository,
    private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * Starts as an empty CameraScheduleData and is returned to that value by addNewPendingSchedule
     * and by a successful save.
     */
    private val pendingScheduleFlow = MutableStateFlow(CameraScheduleData())
    private val houseCamerasFlow = MutableStateFlow<List<Doorbell>>(listOf())
    private val viewStateFlow =
        MutableStateFlow<CameraScheduleViewState>(CameraScheduleViewState.Progress)

    val pendingCameraSchedule = pendingScheduleFlow.asStateFlow()
    val houseCameras = houseCamerasFlow.asStateFlow()
    val viewState = viewStateFlow.asStateFlow()

    /**
     * Camera that will be preselected when adding a new schedule
     */
    var preselectedCamera: Doorbell? = null
    /**
     * Public read lets screens tell adding from editing; only this class changes it.
     */
    var editMode = false
        private set

    fun addNewPendingSchedule() {
        pendingScheduleFlow.value = CameraScheduleData()
        // Runs after the reset so the preselected camera goes into the fresh schedule; a camera
        // whose ID is null is ignored by selectCamera.
        preselectedCamera?.let { selectCamera(it, true) }
        viewStateFlow.value = CameraScheduleViewState.Pending()
    }

    fun clearError() {
        val viewState = viewStateFlow.value
        // Only an Error state is replaced; calling this during Progress or Loaded changes nothing.
        if (viewState is CameraScheduleViewState.Error)
            viewStateFlow.value = CameraScheduleViewState.Pending(editMode)
    }

    fun clearEdit() {
        editMode = false
    }

    fun deletePendingSchedule() = viewModelScope.launch(dispatcher) {
        // A schedule with a null id has nothing to delete, so the job ends without touching the
        // view state.
        pendingScheduleFlow.value.id?.let { id ->
            viewStateFlow.value = CameraScheduleViewState.DeleteProgress
            val result = schedulesRepository.deleteCameraSchedule(id)
            when (result) {
                is AuResult.Failure -> {
                    LOGGER.error("Failed to delete schedule", result.error)
                    viewStateFlow.value = CameraScheduleViewState.Error(CameraScheduleError.DELETE)
                }
                is AuResult.Success -> {
                    LOGGER.info("Deleted schedule")
                    viewStateFlow.value = CameraScheduleViewState.Success
                }
            }
        }
    }

    fun editCameraSchedule(cameraScheduleData: CameraScheduleData) {
        editMode = true
        pendingScheduleFlow.value = cameraScheduleData
        viewStateFlow.value = CameraScheduleViewState.Pending(true)
    }

    fun loadCameraSchedules(houseId: String) = viewModelScope.launch(dispatcher) {
        viewStateFlow.value = CameraScheduleViewState.Progress
        // Cameras are loaded before schedules are requested, so houseCameras is filled even when
        // the schedule request fails, and Loaded pairs the schedules with this camera list.
        houseCamerasFlow.value = doorbellRepository.doorbellsFromDB(houseId)

        schedulesRepository.getSchedules(houseId)
            .mapBoth(
                onSuccess = { schedules ->
                    viewStateFlow.value =
                        CameraScheduleViewState.Loaded(schedules.value, houseCamerasFlow.value)
                },
                onFailure = { error ->
                    LOGGER.error("Error loading camera schedules: ${error.error.message}")
                    viewStateFlow.value = CameraScheduleViewState.Error(CameraScheduleError.LOAD)
                }
            )
    }


    fun savePendingSchedule(houseId: String) = viewModelScope.launch(dispatcher) {
        // Read before any suspension, so the schedule sent is the one pending when this was
        // called.
        val schedule = pendingScheduleFlow.value
        viewStateFlow.value = CameraScheduleViewState.Progress
        val result = saveSchedule(houseId, schedule)
        if (result)
            viewStateFlow.value = CameraScheduleViewState.Success
        else
            viewStateFlow.value = CameraScheduleViewState.Error(CameraScheduleError.SAVE)
    }

    fun selectCamera(camera: Doorbell, add: Boolean) {
        // A camera with a null ID leaves the pending schedule untouched.
        val id = camera.getID() ?: return
        pendingScheduleFlow.update { schedule ->
            val cameras = if (add) schedule.cameraIds + id else schedule.cameraIds - id
            schedule.copy(cameraIds = cameras)
        }
    }

    fun setAction(type: CameraScheduleType) {
        pendingScheduleFlow.update { schedule ->
            schedule.copy(type = type)
        }
    }

    fun setDays(days: Set<DayOfWeek>) {
        LOGGER.debug("setDays {}", days)
        pendingScheduleFlow.update { schedule ->
            schedule.copy(activationDays = days)
        }
    }

    fun setName(name: String) {
        LOGGER.debug("setName {}", name)
        pendingScheduleFlow.update { schedule ->
            schedule.copy(name = name)
        }
    }

    fun setTime(startTime: LocalTime, endTime: LocalTime) {
        LOGGER.debug("setTime {}", startTime)

        var endTime = endTime
        // Seconds are not compared. For example, 08:30 to 08:30 becomes 08:30 to 08:31, and 23:59
        // to 23:59 becomes 23:59 to 00:00 because LocalTime wraps at midnight.
        if (startTime.hour == endTime.hour && startTime.minute == endTime.minute) {
            endTime = endTime.plusMinutes(1)
        }
        pendingScheduleFlow.update { schedule ->
            schedule.copy(activationTime = startTime, deactivationTime = endTime)
        }
    }

    /**
     * Leaves edit mode before the request, so a failed save still ends editing. On failure the
     * pending schedule is kept, so it can be saved again; on success it is reset. Returns only
     * whether the repository succeeded and sets no view state itself.
     */
    suspend fun saveSchedule(houseId: String, schedule: CameraScheduleData): Boolean {
        LOGGER.debug("save, {}", schedule)
        clearEdit()
        return when (val result = schedulesRepository.saveCameraSchedule(houseId, schedule)) {
            is AuResult.Failure -> {
                LOGGER.error("Failed to save schedule", result.error)
                false
            }
            is AuResult.Success -> {
                pendingScheduleFlow.value = CameraScheduleData() // Reset pending schedule if save was successful
                true
            }
        }
    }

    companion object {
        /**
         * Shared by every instance; save and delete failures pass the error to it as the log
         * call's second argument, while load failures log only the error's message.
         */
        private val LOGGER = LoggerFactory.getLogger(CameraSchedulesViewModel::class.java)
    }
}
