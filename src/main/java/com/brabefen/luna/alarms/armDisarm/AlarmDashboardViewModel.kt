package com.brabefen.luna.alarms.armDisarm

import com.google.gson.JsonObject
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

class AlarmDashboardViewModel {
    private inner class ArmingCountdown(
        private val totalToArmMillis: Long,
        private val initialProgressFraction: Float,
        private val alarmDashboardViewModel: AlarmDashboardViewModel
    ) {

        suspend fun run() {
            // Countdown resumes part-way: with totalToArmMillis 3000 and initialProgressFraction
            // 0.5, 1500 ms remain and progress falls from 0.5 to 0.
            var remainingTimeMillis = totalToArmMillis * initialProgressFraction

            while (remainingTimeMillis > 0) {
                val startTime = Instant.now()
                alarmDashboardViewModel.armingProgress.value = remainingTimeMillis / totalToArmMillis
                delay(10L)
                val endTime = Instant.now()

                // Subtracts the measured wall time, not the requested 10 ms, so slow resumes still
                // end on schedule.
                remainingTimeMillis -= Duration.between(startTime, endTime).toMillis().toFloat()
            }
        }
    }

    private inner class StatusHandler(
        private val message: JsonObject,
        private val viewModel: AlarmDashboardViewModel
    ){
        fun handle() {
            val statusReasons: List<String> = listOf(
                "PANIC", "REMOTE", "SILENT_PANIC", "FIRE"
            )
            when (message["status"]?.asString) {
                "FAILED_TO_ARM" -> {
                    viewModel.dialogState.value =
                        AlarmDashboardDialogState.SHOW_FAILED_TO_ARM_SNACK

                    viewModel.setArmingProgress(0f)
                    viewModel.countdownJob?.cancel()
                    viewModel.refreshBanner()
                    viewModel.loadAlarmData()
                    viewModel.dynamicBannerState.value = DynamicBannerState.DisplayMessages
                }
                "ALARM" -> {
                    viewModel.areaModalState.value = AreaModalState.HIDDEN
                    val reason = message["reason"]?.asString

                    // A missing reason is null and not in the list, so the non-null assertion
                    // below is reached only with a listed reason.
                    if (reason in statusReasons) {
                        viewModel.setAlarmStateFromReason(reason!!)
                    } else {
                        viewModel.loadAlarmData()
                    }
                }
                "STATUS_MESSAGES" -> {
                    viewModel.refreshBanner()
                }
                else -> {
                    viewModel.countdownJob?.cancel()
                    viewModel.refreshBanner()
                    viewModel.loadAlarmData()
                    viewModel.dynamicBannerState.value = DynamicBannerState.DisplayMessages
                }
            }
        }
    }

}
