package com.brabefen.luna.alarms.armDisarm

import com.brabefen.luna.alarms.data.dto.DynamicBannerMessages
import com.brabefen.luna.utils.AuResult

/**
 * Fetches the dynamic banner messages for the view model's alarm.
 */
class FetchBannerMessages(private val viewModel: AlarmDashboardViewModel) {
    /**
     * Passes only the alarm id. Unlike the hub and area fetches, it sends no credentials.
     */
    suspend operator fun invoke(): AuResult<DynamicBannerMessages> = viewModel.fetchBannerMessages(viewModel.alarmId)
}
