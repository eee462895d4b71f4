/*
 * Wraps the view model's device fetch as a callable use case returning alarm devices in an
 * AuResult.
 */
package com.brabefen.luna.alarms.armDisarm

import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.utils.AuResult

class FetchAlarmDevices(private val viewModel: AlarmDashboardViewModel) {
    /**
     * Reads alarmId on each call, so every invoke fetches devices for the view model's current
     * alarm.
     */
    suspend operator fun invoke(): AuResult<List<AlarmDevice>> = viewModel.fetchAlarmDevices(viewModel.alarmId)
}
