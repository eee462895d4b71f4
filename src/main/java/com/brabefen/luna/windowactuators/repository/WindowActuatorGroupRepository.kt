/*
 * Thin server access for window groups and remote button links. Each method passes its arguments
 * to one API call and returns that AuResult unchanged. Nothing is stored locally.
 */
package com.brabefen.luna.windowactuators.repository

import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.windowactuators.model.RemoteSettingGroupInfo
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorGroup
import javax.inject.Inject

/** The window groups of a window actuator system, as the server reports them. */
class WindowActuatorGroupRepository @Inject constructor(private val api: BrabeFenAPIClientWrapper) {

    /**
     * Fetches a single group by its system and group ID.
     */
    suspend fun getWindowActuatorSystemGroupById(systemId: String, groupId: String): AuResult<WindowActuatorGroup> =
        api.getWaGroup(systemId, groupId)

    suspend fun getWindowActuatorSystemGroups(systemId: String): AuResult<List<WindowActuatorGroup>> = api.getWaGroups(systemId)

    /**
     * actuatorIds become the new group's members. The group the server answers comes back as the
     * result.
     */
    suspend fun createWindowActuatorGroup(systemId: String, groupName: String, actuatorIds: List<String>): AuResult<WindowActuatorGroup> =
        api.createWaGroup(systemId, groupName, actuatorIds)

    /**
     * The name and the full list of member IDs are sent every time, not only what changed.
     */
    suspend fun updateWindowActuatorGroup(systemId: String, groupId: String, groupName: String, actuatorIds: List<String>): AuResult<WindowActuatorGroup> =
        api.updateWaGroup(systemId, groupId, groupName, actuatorIds)

    /** The button groups of a remote, each with the window group it operates (or none). */
    suspend fun getRemoteGroups(systemId: String, remoteId: String): AuResult<List<RemoteSettingGroupInfo>> =
        api.getWaRemoteGroups(systemId, remoteId)

    /**
     * Links remote button group remoteGroupId to window group groupId. The answer body is untyped
     * (Any).
     */
    suspend fun linkRemoteGroup(systemId: String, remoteId: String, remoteGroupId: String, groupId: String): AuResult<Any> =
        api.linkWaRemoteGroup(systemId, remoteId, remoteGroupId, groupId)

    /**
     * Removes a button group's link; no window group ID is needed.
     */
    suspend fun unlinkRemoteGroup(systemId: String, remoteId: String, remoteGroupId: String): AuResult<Any> =
        api.unlinkWaRemoteGroup(systemId, remoteId, remoteGroupId)
}
