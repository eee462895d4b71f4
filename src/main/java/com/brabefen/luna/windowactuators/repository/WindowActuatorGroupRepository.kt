package com.brabefen.luna.windowactuators.repository

import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorGroup
import javax.inject.Inject

/** The window groups of a window actuator system, as the server reports them. */
class WindowActuatorGroupRepository @Inject constructor(private val api: BrabeFenAPIClientWrapper) {

    suspend fun getWindowActuatorSystemGroupById(systemId: String, groupId: String): AuResult<WindowActuatorGroup> =
        api.getWaGroup(systemId, groupId)

    suspend fun getWindowActuatorSystemGroups(systemId: String): AuResult<List<WindowActuatorGroup>> = api.getWaGroups(systemId)
}
