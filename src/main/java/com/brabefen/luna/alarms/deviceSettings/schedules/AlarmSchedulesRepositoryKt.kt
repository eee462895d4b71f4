/*
 * Extension functions that pull alarm data out of a generic scheduled action when fetched
 * schedules are mapped. Each one handles the three alarm action types and returns null, or an
 * empty set for areas, for any other action.
 */
@file:JvmName("AlarmSchedulesRepositoryKt")

package com.brabefen.luna.alarms.deviceSettings.schedules

import com.brabefen.luna.alarms.model.ArmStateRequest
import com.brabefen.luna.alarms_cameras_common.schedules.ScheduledAction

fun ScheduledAction.Action.toArmState(): ArmStateRequest? = when(this) {
    is ScheduledAction.Action.AlarmArmAway -> ArmStateRequest.FULL_ARM
    is ScheduledAction.Action.AlarmArmHome -> ArmStateRequest.PARTIAL_ARM
    is ScheduledAction.Action.AlarmDisarm -> ArmStateRequest.DISARM
    else -> null
}

fun ScheduledAction.Action.alarmIdOf() = when(this) {
    is ScheduledAction.Action.AlarmArmAway -> this.alarmID
    is ScheduledAction.Action.AlarmArmHome -> this.alarmID
    is ScheduledAction.Action.AlarmDisarm -> this.alarmID
    else -> null
}

/**
 * Converting to a set drops duplicate area ids.
 */
fun ScheduledAction.Action.areaIdsOf() = when(this) {
    is ScheduledAction.Action.AlarmArmAway -> this.areaIDs.toSet()
    is ScheduledAction.Action.AlarmArmHome -> this.areaIDs.toSet()
    is ScheduledAction.Action.AlarmDisarm -> this.areaIDs.toSet()
    else -> emptySet()
}
