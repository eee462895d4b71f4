package com.brabefen.luna.alarms.armDisarm

import com.brabefen.luna.alarms.data.dto.ArmStateResponse
import com.brabefen.luna.alarms.data.dto.UpdateAlarmStateRequest
import com.brabefen.luna.alarms.model.ArmStateRequest
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Disarms one area: shows DISARMED_PROCESSING first and puts previousState back if the request
 * fails.
 */
class DisarmAlarmAction(
    private val viewModel: AlarmDashboardViewModel,
    private val stateFlow: MutableStateFlow<IconSetState>,
    private val alarmId: String,
    private val request: UpdateAlarmStateRequest,
    private val areaName: String,
    private val previousState: IconSetState
) {

    private val eventType = OperationType.EVENT
    private val errorMapper = DefaultSupplementalErrorCodeMapper

    suspend operator fun invoke() {
        // Set before the request so the icon shows progress while it runs. Every failure path
        // reverts it.
        stateFlow.update { IconSetState.DISARMED_PROCESSING }

        val res = viewModel.repository.updateAlarmArmState(alarmId, ArmStateRequest.DISARM, request)

        try {
            when (res) {
                is AuResult.Success -> {
                    val responseBody: ArmStateResponse = res.value

                    // While an arming job is still running, cancel the countdown and show the banner messages again
                    val progressJob = viewModel.armingProgressJob
                    // A null or finished arming job skips all of this, so a plain disarm leaves
                    // the countdown and banner untouched.
                    if (progressJob?.isActive == true) {
                        viewModel.countdownJob?.cancel()
                        viewModel.dynamicBannerState.update { DynamicBannerState.DisplayMessages }

                        // Refreshes the area only after the countdown is stopped.
                        viewModel.refreshAreaState(areaName)
                    }

                    ViewModelResult.Success(eventType, Unit, null)
                }
                is AuResult.Failure -> {
                    val vmException = ViewModelException(eventType, res.error, errorMapper(res.error).toInt(), null)

                    viewModel.dialogState.update { AlarmDashboardDialogState.SHOW_FAILED_TO_ARM_SNACK }
                    // Restores the icon captured before the processing state, so a failure never
                    // leaves it stuck in processing.
                    stateFlow.update { previousState }

                    AlarmDashboardViewModel.LOGGER.error("Error disarming alarm: $alarmId for area $areaName, ${vmException.message}")
                    ViewModelResult.Failure(vmException)
                }
            }
        } catch (error: Exception) {
            // Handles errors thrown while processing the result the same way as a failure result:
            // snack, restore, log.
            val vmException =
                ViewModelException(eventType, error, errorMapper(error).toInt(), null)
            viewModel.dialogState.update { AlarmDashboardDialogState.SHOW_FAILED_TO_ARM_SNACK }
            stateFlow.update { previousState }

            AlarmDashboardViewModel.LOGGER.error("Error disarming alarm: $alarmId for area $areaName, ${vmException.message}")
            ViewModelResult.Failure(vmException)
        }
    }
}
