package com.brabefen.luna.alarms.security_areas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.data.dto.AddAlarmSecurityAreaRequest
import com.brabefen.luna.alarms.data.dto.MessageResponse
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The security areas of one alarm hub, shared by the area screens of an activity: the hub's areas, the area
 * being edited ([selectedSecurityArea]) with its pending changes ([updatedProperties]), and its devices.
 */
@HiltViewModel
class SecurityAreasViewModel @Inject constructor(
    private val alarmRepository: AlarmRepository,
) : ViewModel() {

    var alarmId: String = ""

    lateinit var selectedSecurityArea: SecurityArea

    /** The properties changed since the last update; sent and cleared by [updateAlarmHubSecurityArea]. */
    var updatedProperties = JsonObject()

    var securityAreaToBeDeleted: SecurityArea? = null
        private set

    var isRemoveSecurityAreaFlow: Boolean = false
        private set

    /** The devices of [selectedSecurityArea], as [getFilteredDevices] last picked them. */
    var filteredDevices: List<AlarmDevice> = emptyList()
        private set

    private val securityAreasState = MutableStateFlow<ViewModelResult<List<SecurityArea>>>(ViewModelResult.loading())
    val securityAreasViewState: StateFlow<ViewModelResult<List<SecurityArea>>> = securityAreasState.asStateFlow()

    /** The answer to the last update of [selectedSecurityArea]; null until one is sent. */
    private val securityAreaState = MutableStateFlow<ViewModelResult<SecurityArea>?>(null)
    val securityAreaViewState: StateFlow<ViewModelResult<SecurityArea>?> = securityAreaState.asStateFlow()

    private val devicesState = MutableStateFlow<ViewModelResult<List<AlarmDevice>>>(ViewModelResult.loading())
    val devicesViewState: StateFlow<ViewModelResult<List<AlarmDevice>>> = devicesState.asStateFlow()

    /** The name of the area being created, as its name page set it. */
    var newSecurityAreaName: String = ""

    /** The answer to the last creation of an area; null until one is sent. */
    private val addAreaState = MutableStateFlow<ViewModelResult<SecurityArea>?>(null)
    val addAreaViewState: StateFlow<ViewModelResult<SecurityArea>?> = addAreaState.asStateFlow()

    /** The answer to the last removal of [securityAreaToBeDeleted]; null until one is sent. */
    private val removeAreaState = MutableStateFlow<ViewModelResult<MessageResponse>?>(null)
    val removeAreaViewState: StateFlow<ViewModelResult<MessageResponse>?> = removeAreaState.asStateFlow()

    fun loadSecurityAreas(hub: AlarmHub) {
        alarmId = hub.alarmId
        getAlarmHubSecurityAreas(hub.alarmId, true)
    }

    /**
     * Reads the hub's areas; with [showProcessing] the list passes through Processing while they load. A new read
     * starts a new edit, so the answers to the last update, removal and creation are dropped.
     */
    fun getAlarmHubSecurityAreas(alarmId: String, showProcessing: Boolean) {
        this.alarmId = alarmId
        securityAreaState.value = null
        removeAreaState.value = null
        addAreaState.value = null
        moveSensorsState.value = null
        viewModelScope.launch {
            if (showProcessing) securityAreasState.value = ViewModelResult.Processing.forEvent()
            securityAreasState.value = when (val result = alarmRepository.getAlarmHubSecurityAreas(alarmId)) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(result.value)
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(result.error.message, result.error)
            }
        }
    }

    fun getAllAlarmDevices(alarmId: String) {
        viewModelScope.launch {
            devicesState.value = when (val result = alarmRepository.getAllAlarmDevices(alarmId)) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(result.value)
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(result.error.message, result.error)
            }
        }
    }

    /** Keeps in [filteredDevices] those of [devices] that are in [selectedSecurityArea]. */
    fun getFilteredDevices(devices: List<AlarmDevice>) {
        filteredDevices = devices.filter { it.areaIds?.contains(selectedSecurityArea.areaId) == true }
    }

    fun setSecurityAreaToBeDeleted(securityArea: SecurityArea) {
        securityAreaToBeDeleted = securityArea
    }

    fun setRemoveSecurityAreaFlow(isRemoveFlow: Boolean) {
        isRemoveSecurityAreaFlow = isRemoveFlow
    }

    /** Whether an area of the hub already has [name]. */
    fun containsSecurityAreaName(name: String): Boolean {
        val areas = (securityAreasState.value as? ViewModelResult.Success)?.value ?: return false
        return areas.any { it.name == name }
    }

    /** Sends [updatedProperties] for [selectedSecurityArea]; on success the area takes the cloud's answer. */
    fun updateAlarmHubSecurityArea() {
        val properties = updatedProperties
        updatedProperties = JsonObject()
        val area = selectedSecurityArea
        viewModelScope.launch {
            securityAreaState.value = ViewModelResult.Processing.forEvent()
            securityAreaState.value = when (val result = alarmRepository.updateAlarmSecurityArea(area.alarmId, area.areaId, properties)) {
                is AuResult.Success -> {
                    selectedSecurityArea = result.value
                    ViewModelResult.Success.forEvent(result.value)
                }
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(result.error.message, result.error)
            }
        }
    }

    /** The sensors of [selectedSecurityArea] picked to move to another area. */
    var sensorsToMove: List<AlarmDevice> = emptyList()

    /** The answer to the last move of [sensorsToMove]; null until one is sent. */
    private val moveSensorsState = MutableStateFlow<ViewModelResult<Unit>?>(null)
    val moveSensorsViewState: StateFlow<ViewModelResult<Unit>?> = moveSensorsState.asStateFlow()

    /** Moves [sensors] out of [fromAreaId] into [toAreaId]; the first failure, if any, is the answer. */
    private suspend fun moveSensors(sensors: List<AlarmDevice>, fromAreaId: String, toAreaId: String): AuResult.Failure? =
        sensors.firstNotNullOfOrNull { sensor ->
            val areaIds = JsonArray().apply { (sensor.areaIds.orEmpty() - fromAreaId + toAreaId).distinct().forEach(::add) }
            alarmRepository.updateAlarmDevice(sensor, JsonObject().apply { add("areaIDs", areaIds) }) as? AuResult.Failure
        }

    /** Moves [sensorsToMove] from [selectedSecurityArea] into the area [areaId]. */
    fun moveSensors(areaId: String) {
        val sensors = sensorsToMove
        val fromAreaId = selectedSecurityArea.areaId
        viewModelScope.launch {
            moveSensorsState.value = ViewModelResult.Processing.forEvent()
            val failure = moveSensors(sensors, fromAreaId, areaId)
            moveSensorsState.value = if (failure == null) ViewModelResult.Success.forEvent(Unit) else ViewModelResult.Failure.forEvent(failure.error.message, failure.error)
        }
    }

    /** Removes [securityAreaToBeDeleted] from the hub, its sensors ([filteredDevices]) moved first to [moveSensorsTo] if given. */
    fun removeSecurityArea(moveSensorsTo: String? = null) {
        val area = securityAreaToBeDeleted ?: return
        val sensors = filteredDevices
        viewModelScope.launch {
            removeAreaState.value = ViewModelResult.Processing.forEvent()
            val failure = moveSensorsTo?.let { moveSensors(sensors, area.areaId, it) }
            if (failure != null) {
                removeAreaState.value = ViewModelResult.Failure.forEvent(failure.error.message, failure.error)
                return@launch
            }
            removeAreaState.value = when (val result = alarmRepository.deleteAlarmSecurityArea(area.alarmId, area.areaId)) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(result.value)
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(result.error.message, result.error)
            }
        }
    }

    /** Creates an area named [newSecurityAreaName] on the hub and moves [sensors] into it, out of their areas. */
    fun addSecurityArea(sensors: List<AlarmDevice>) {
        viewModelScope.launch {
            addAreaState.value = ViewModelResult.Processing.forEvent()
            addAreaState.value = when (val result = alarmRepository.addAlarmSecurityArea(alarmId, AddAlarmSecurityAreaRequest(newSecurityAreaName))) {
                is AuResult.Success -> {
                    val properties = JsonObject().apply { add("areaIDs", JsonArray().apply { add(result.value.areaId) }) }
                    val failure = sensors.firstNotNullOfOrNull { alarmRepository.updateAlarmDevice(it, properties) as? AuResult.Failure }
                    if (failure == null) ViewModelResult.Success.forEvent(result.value) else ViewModelResult.Failure.forEvent(failure.error.message, failure.error)
                }
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(result.error.message, result.error)
            }
        }
    }
}
