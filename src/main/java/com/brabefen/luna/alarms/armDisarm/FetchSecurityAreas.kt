package com.brabefen.luna.alarms.armDisarm

import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.utils.AuResult

/**
 * Fetches the security areas for the view model's alarm.
 */
class FetchSecurityAreas(private val viewModel: AlarmDashboardViewModel) {
    /**
     * Sends the same request as LoadSecurityAreas, with alarmId and credentials read per call.
     */
    suspend operator fun invoke(): AuResult<List<SecurityArea>> = viewModel.fetchAreas(
        viewModel.alarmId,
        viewModel.credentials
    )
}
