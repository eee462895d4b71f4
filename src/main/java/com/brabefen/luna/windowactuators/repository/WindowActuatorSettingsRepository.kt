package com.brabefen.luna.windowactuators.repository

import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuatorSettings
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorRemoteSettings
import javax.inject.Inject

/** The settings and current state of the actuators and remotes of a window actuator system, from the server. */
class WindowActuatorSettingsRepository @Inject constructor(private val api: BrabeFenAPIClientWrapper) {

    suspend fun getWindowActuatorActuatorSettings(systemId: String, actuatorId: String): AuResult<WindowActuatorActuatorSettings> =
        api.getWaActuatorSettings(systemId, actuatorId)

    suspend fun getWindowActuatorRemoteSettings(systemId: String, remoteId: String): AuResult<WindowActuatorRemoteSettings> =
        api.getWaRemoteSettings(systemId, remoteId)
}
