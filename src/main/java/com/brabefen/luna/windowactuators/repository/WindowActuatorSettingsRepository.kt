package com.brabefen.luna.windowactuators.repository

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.windowactuators.model.WindowActuatorNotificationEvent
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuatorSettings
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHubSettings
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorRemoteSettings
import com.google.gson.JsonObject
import javax.inject.Inject

/** The settings and current state of the hub, actuators and remotes of a window actuator system, from the server. */
class WindowActuatorSettingsRepository @Inject constructor(private val api: BrabeFenAPIClientWrapper) {

    suspend fun getWindowActuatorActuatorSettings(systemId: String, actuatorId: String): AuResult<WindowActuatorActuatorSettings> =
        api.getWaActuatorSettings(systemId, actuatorId)

    suspend fun getWindowActuatorRemoteSettings(systemId: String, remoteId: String): AuResult<WindowActuatorRemoteSettings> =
        api.getWaRemoteSettings(systemId, remoteId)

    suspend fun getWindowActuatorHubSettings(systemId: String, hubId: String): AuResult<WindowActuatorHubSettings> =
        api.getWaHubSettings(systemId, hubId)

    /** Gives the hub, remote or actuator [deviceId] of system [systemId] the name [name]. */
    suspend fun renameDevice(systemId: String, deviceId: String, deviceType: AAEDeviceType, name: String): AuResult<JsonObject> =
        updateDevice(systemId, deviceId, deviceType, JsonObject().apply { addProperty("name", name) })

    /** Puts the hub, remote or actuator [deviceId] of system [systemId] at [location]; null puts it nowhere. */
    suspend fun setDeviceLocation(
        systemId: String,
        deviceId: String,
        deviceType: AAEDeviceType,
        location: UniversalDeviceLocation?,
    ): AuResult<JsonObject> =
        updateDevice(systemId, deviceId, deviceType, JsonObject().apply { add("location", GsonSingleton.get().toJsonTree(location)) })

    private suspend fun updateDevice(systemId: String, deviceId: String, deviceType: AAEDeviceType, body: JsonObject): AuResult<JsonObject> {
        val kind = when (deviceType) {
            AAEDeviceType.WINDOW_ACTUATOR_HUB -> "hubs"
            AAEDeviceType.WINDOW_ACTUATOR_REMOTE -> "remotes"
            else -> "actuators"
        }
        return api.updateWaDevice(systemId, kind, deviceId, body)
    }

    /** The signed-in user's notification events for [deviceId] (a device of the system, or the system): event → on. */
    suspend fun getNotificationEvents(systemId: String, deviceId: String): AuResult<Map<WindowActuatorNotificationEvent, Boolean>> =
        when (val result = api.getWaNotifications(systemId, User.currentUser().userID, deviceId)) {
            is AuResult.Failure -> result
            is AuResult.Success -> AuResult.Success(
                WindowActuatorNotificationEvent.entries.associateWith { result.value.get(it.value)?.asBoolean ?: false }
            )
        }

    /** Turns the signed-in user's [events] for [deviceId] (of kind [deviceType]) on or off. */
    suspend fun setNotificationEvents(
        systemId: String,
        deviceId: String,
        deviceType: AAEDeviceType,
        enabled: Boolean,
        events: List<WindowActuatorNotificationEvent>,
    ): AuResult<JsonObject> {
        val body = JsonObject().apply {
            addProperty("deviceType", AAEDeviceType.toServerString(deviceType))
            events.forEach { addProperty(it.value, enabled) }
        }
        return api.setWaNotifications(systemId, User.currentUser().userID, deviceId, body)
    }
}
