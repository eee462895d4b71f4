package com.brabefen.luna.alarms.armDisarm

import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.utils.AuResult

/**
 * Fetches the alarm hub details for the view model's alarm.
 */
class FetchAlarmHub(private val viewModel: AlarmDashboardViewModel) {
    /**
     * Sends the same request as LoadAlarmHub, with alarmId and credentials read per call.
     */
    suspend operator fun invoke(): AuResult<AlarmHub> = viewModel.fetchAlarmDetails(
        viewModel.alarmId,
        viewModel.credentials
    )
}
