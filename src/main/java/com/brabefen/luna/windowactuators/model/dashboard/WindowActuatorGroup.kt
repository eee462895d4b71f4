package com.brabefen.luna.windowactuators.model.dashboard

import com.google.gson.annotations.SerializedName

/**
 * A group of window actuators operated together. actuatorStatus is the group's common state
 * (MIXED when its actuators differ); operations are the states the group can be moved to;
 * actuatorIds are the actuators in the group.
 */
data class WindowActuatorGroup(
    @SerializedName("groupID") val groupId: String = "",
    @SerializedName("groupName") val groupName: String? = null,
    @SerializedName("actuatorStatus") val actuatorStatus: WindowActuatorStatusType? = null,
    @SerializedName("operations") val operations: List<WindowActuatorStatusType>? = null,
    @SerializedName("isOnline") val isOnline: Boolean = false,
    @SerializedName("actuatorIDs") val actuatorIds: List<String>? = null,
)
