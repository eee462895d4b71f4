package com.brabefen.luna.alarms.armDisarm

import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.utils.AuResult

/**
 * Loads the security areas for the view model's alarm.
 */
class LoadSecurityAreas(private val viewModel: AlarmDashboardViewModel) {
    /**
     * Reads alarmId and credentials from the view model at each call, not at construction.
     */
    suspend operator fun invoke(): AuResult<List<SecurityArea>> = viewModel.fetchAreas(
        viewModel.alarmId,
        viewModel.credentials
    )
}
