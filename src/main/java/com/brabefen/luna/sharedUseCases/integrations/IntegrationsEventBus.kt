/*
 * Holds one app-wide list of integrations in a StateFlow and answers yes-or-no questions about it.
 * The shared integration view model publishes the whole list after loading it and patches it after
 * each create, update or delete. Screens collect events, while the query methods read the current
 * value at call time, so each answer reflects the last publish.
 */
package com.brabefen.luna.sharedUseCases.integrations

import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The current house's integrations, as the shared integration view model last loaded them, and the
 * questions the integration screens and the alarm device settings ask of them.
 */
object IntegrationsEventBus {
    private val integrations = MutableStateFlow<List<IntegrationsDto>>(emptyList())
    val events: StateFlow<List<IntegrationsDto>> = integrations.asStateFlow()

    /** The integration removed last, or null. */
    val disconnectedIntegration = MutableStateFlow<IntegrationsDto?>(null)

    fun publish(list: List<IntegrationsDto>) {
        integrations.value = list
    }

    /**
     * True when any stored integration has the event's name as its event type, an action type
     * string naming an IntegrationActionType that action accepts, and passes source; an action
     * string matching no enum entry never counts. Example: an integration with LOCK_UNLOCKED and
     * COMMAND_ALARM_AREA_DISARM for lock A makes isLockConnectedToAreaDisarm(A) true and
     * isLockConnectedToAreaDisarm(B) false.
     */
    private fun has(event: IntegrationEventType, action: (IntegrationActionType) -> Boolean, source: (IntegrationsDto) -> Boolean = { true }) =
        integrations.value.any { dto ->
            dto.event.type == event.name &&
                IntegrationActionType.entries.any { it.name == dto.action.type && action(it) } && source(dto)
        }

    fun isLockConnectedToAreaDisarm(lockId: String) =
        has(IntegrationEventType.LOCK_UNLOCKED, { it == IntegrationActionType.COMMAND_ALARM_AREA_DISARM }) { it.event.lockId == lockId }

    fun isLockConnectedToCameraEnabledMode() =
        has(IntegrationEventType.LOCK_UNLOCKED, { it == IntegrationActionType.COMMAND_DOORBELL_CAMERA_ENABLED_MODE })

    fun isLockConnectedToCameraAndTamper() =
        has(IntegrationEventType.LOCK_TAMPERED, { it == IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING })

    fun isLockConnectedToUserAndCamera() =
        has(IntegrationEventType.LOCK_UNLOCKED, { it == IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING })

    fun isLockDoorbellConnectedToCamera(lockId: String) =
        has(IntegrationEventType.LOCK_DOORBELL_PRESSED, { it == IntegrationActionType.COMMAND_DOORBELL_CAMERA_VIDEOCALL }) { it.event.lockId == lockId }

    /**
     * Tries each alarm event type in turn and is true as soon as one of them is linked to any
     * camera action.
     */
    fun isAlarmConnectedToCamera() =
        IntegrationEventType.entries.filter { it.isAlarmEvent() }.any { has(it, { action -> action.isCameraAction() }) }

    fun hasDeviceTamperedAndCameraRecordingIntegration() =
        has(IntegrationEventType.ALARM_SYSTEM_TAMPERED, { it == IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING })

    fun hasSensorActivatedAndCameraRecordingIntegration(deviceId: String) =
        has(IntegrationEventType.ALARM_SENSOR_ACTIVATED, { it == IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING }) { it.event.deviceId == deviceId }

    fun isCameraConnectedToSmokeSensor(deviceId: String) =
        has(IntegrationEventType.ALARM_SMOKE_SENSOR_TRIGGERED, { it.isCameraAction() }) { it.event.deviceId == deviceId }
}
