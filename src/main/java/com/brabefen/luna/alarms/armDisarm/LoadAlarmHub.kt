package com.brabefen.luna.alarms.armDisarm

import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.utils.AuResult

/**
 * Loads the alarm hub details for the view model's alarm.
 */
class LoadAlarmHub(private val viewModel: AlarmDashboardViewModel) {
    /**
     * Reads alarmId and credentials from the view model at each call, not at construction.
     */
    suspend operator fun invoke(): AuResult<AlarmHub> = viewModel.fetchAlarmDetails(
        viewModel.alarmId,
        viewModel.credentials
    )
}
