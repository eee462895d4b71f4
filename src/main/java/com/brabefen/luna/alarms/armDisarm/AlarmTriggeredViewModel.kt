/*
 * Keeps a view state listing which security areas of one alarm hub are in alarm and which devices
 * in them are open or tampered, for the given credentials. On creation the view model starts one
 * load on the IO dispatcher. listenForAlarmEvents, while a caller collects it, reloads on each
 * ALARM or ALARM_HUB_TAMPER event from the hub's pub-sub channel. Each load fetches hub details,
 * accessible areas and all devices from the repository, then hands them to triggeredState, which
 * builds the new state without side effects. The initial load and event reloads both write the
 * same _state.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.AlarmDataStreamChannel
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.utils.valueOrNull
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Lists the areas in alarm and the open or tampered devices in them; reloads on each alarm event.
 */
@HiltViewModel(assistedFactory = AlarmTriggeredViewModelFactory::class)
class AlarmTriggeredViewModel @AssistedInject constructor(
    private val repository: AlarmRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    deviceOnlineHelperFactory: DeviceOnlineHelper.Factory,
    @Assisted alarm: AlarmHub,
    @Assisted private val credentials: CredentialsResponse
) : ViewModel() {

    private val deviceOnlineHelper = deviceOnlineHelperFactory.create()
    /**
     * The state starts from the assisted hub, and the first load replaces it.
     */
    private val _state = MutableStateFlow(AlarmTriggeredViewState(alarm = alarm))
    val state: StateFlow<AlarmTriggeredViewState> = _state.asStateFlow()

    init {
        // The first load does not wait for listenForAlarmEvents, so the screen gets data before
        // any event arrives.
        viewModelScope.launch(dispatcher) { load() }
    }

    /**
     * Suspends while the event flow is collected, so it returns only when that flow ends or the
     * caller is cancelled. Each event runs a full load on the caller's context, not on dispatcher.
     */
    suspend fun listenForAlarmEvents() {
        // The channel comes from the hub in the current state, which an earlier load may already
        // have replaced with fresh details.
        val channel = AlarmDataStreamChannel(_state.value.alarm.pubSubChannel)
        deviceOnlineHelper.listenForAlarmEvents(channel, listOf("ALARM", "ALARM_HUB_TAMPER"))
            .collect { load() }
    }

    private suspend fun load() {
        // fetchingData is raised before the requests and lowered only by the state that
        // triggeredState returns.
        _state.update { it.copy(fetchingData = true) }
        val alarmId = _state.value.alarm.ID
        // If the details call fails, the hub already in the state is kept, so its older
        // areaAlarmState still decides which areas count as in alarm.
        val alarm = repository.getAccessLimitedAlarmDetails(alarmId, credentials).valueOrNull()
            ?: _state.value.alarm
        // A failed areas or devices call becomes an empty list, which yields no triggered areas or
        // devices rather than an error state.
        val areas = repository.getAreasUserHasAccessTo(alarmId, credentials).valueOrNull().orEmpty()
        val devices = repository.getAllAlarmDevices(alarmId).valueOrNull().orEmpty()
        // The whole state is replaced rather than copied, so any field that triggeredState does
        // not set takes its default again.
        _state.update { triggeredState(alarm, areas, devices) }
    }
}

/** Areas in alarm, and the devices in them whose contact or tamper is open. */
internal fun triggeredState(
    alarm: AlarmHub,
    areas: List<SecurityArea>,
    devices: List<AlarmDevice>
): AlarmTriggeredViewState {
    // Only area states flagged inAlarm are kept, keyed by areaId. When two entries share an id,
    // associateBy keeps the later one.
    val alarmStates = alarm.status.areaAlarmState.filter { it.inAlarm }.associateBy { it.areaId }
    // An area that is in alarm but missing from the user's accessible areas is dropped.
    val triggeredAreas = areas.filter { it.areaId in alarmStates }
    // A device in two triggered areas is first produced once per area, then distinctBy keeps the
    // first. For areas [a1, a2], it is listed under a1.
    val triggeredDevices = triggeredAreas.flatMap { area ->
        devices.filter {
            // Null areaIds counts as no areas. A device qualifies only with its contact or tamper
            // open.
            it.areaIds.orEmpty().contains(area.areaId) &&
                (it.deviceStatus.contactOpen || it.deviceStatus.tamperOpen)
        }.map {
            // Tamper takes priority over the area's alarm reason. A device with its contact open
            // and tamper closed in area a1 gets Reason.of with a1's alarm reason, which may be
            // null.
            TriggeredAlarmDevice(
                deviceId = it.getID(),
                areaId = area.areaId,
                deviceType = it.getDeviceType(),
                name = it.getName(),
                location = it.location,
                reason = if (it.deviceStatus.tamperOpen) TriggeredAlarmDevice.Reason.TAMPER
                else TriggeredAlarmDevice.Reason.of(alarmStates[area.areaId]?.reason),
                icon = it.icon
            )
        }
    }.distinctBy { it.deviceId }
    // Returning fetchingData false ends the loading that load started.
    return AlarmTriggeredViewState(
        alarm = alarm,
        triggeredAreas = triggeredAreas.map { TriggeredSecurityArea(it.areaId, it.areaName) },
        triggeredDevices = triggeredDevices,
        fetchingData = false
    )
}

/**
 * Hilt builds the view model through this factory so the hub and credentials can be supplied at
 * creation.
 */
@AssistedFactory
interface AlarmTriggeredViewModelFactory {
    fun create(alarm: AlarmHub, credentials: CredentialsResponse): AlarmTriggeredViewModel
}
