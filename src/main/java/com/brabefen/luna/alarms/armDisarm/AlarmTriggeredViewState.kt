/*
 * Immutable state for the triggered-alarm screen; defaults mean a default hub, nothing triggered
 * and no fetch running.
 */
package com.brabefen.luna.alarms.armDisarm

import com.brabefen.luna.alarms.model.AlarmHub

data class AlarmTriggeredViewState(
    val alarm: AlarmHub = AlarmHub.default(),
    val triggeredAreas: List<TriggeredSecurityArea> = emptyList(),
    val triggeredDevices: List<TriggeredAlarmDevice> = emptyList(),
    val fetchingData: Boolean = false
)
