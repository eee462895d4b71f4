package com.brabefen.luna.alarms.armDisarm

import com.brabefen.luna.alarms.model.ArmState
import com.brabefen.luna.alarms.model.ArmStateRequest
import com.brabefen.luna.alarms.data.dto.UpdateAlarmStateRequest
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Sends an arm state change for an area. Shows the loading icons while the request runs,
 * refreshes the area on success and restores the previous icons on any failure.
 */
private class ArmAlarmCoroutine(
    private val iconStateFlow: MutableStateFlow<IconSetState>,
    private val viewModel: AlarmDashboardViewModel,
    private val alarmId: String,
    private val request: ArmStateRequest,
    private val updateAlarmStateRequest: UpdateAlarmStateRequest,
    private val loadingState: IconSetState,
    private val currentAreaId: String,
    private val state: ArmState,
    private val previousState: IconSetState
) {
    suspend fun run() {
        // Loading icons are set before the request starts, so the area shows the pending change
        // while the request runs.
        this.iconStateFlow.value = loadingState
        // This call sits outside the try, so only exceptions raised while handling its result
        // reach the catch below.
        val result = viewModel.repository.updateAlarmArmState(alarmId, request, updateAlarmStateRequest)
        try {
            when (result) {
                is AuResult.Success -> {
                    // On success the icons are not restored here. Only the failure path resets
                    // them.
                    viewModel.refreshAreaState(currentAreaId)
                    ViewModelResult.Success(OperationType.EVENT, Unit, null)
                }
                is AuResult.Failure -> {
                    handleViewModelError(createViewModelException(result.error))
                }
            }
        } catch (ex: Exception) {
            handleViewModelError(createViewModelException(ex))
        }
    }

    private fun createViewModelException(error: Throwable): ViewModelException {
        // The supplemental error code is derived from the same throwable that is wrapped.
        return ViewModelException(OperationType.EVENT, error, DefaultSupplementalErrorCodeMapper(error).toInt(), null)
    }

    private suspend fun handleViewModelError(error: ViewModelException) {
        // The area and requested state are recorded before either branch, so every failure leaves
        // them set.
        viewModel.setLatestArmingRequest(currentAreaId to state)
        // A message containing "409" goes to handleArmFailure. A null or any other message shows
        // the failed-to-arm snack.
        if (error.message?.contains("409") == true) {
            viewModel.handleArmFailure(currentAreaId, error)
        } else {
            viewModel.dialogState.value = AlarmDashboardDialogState.SHOW_FAILED_TO_ARM_SNACK
            AlarmDashboardViewModel.LOGGER.error("Error arming alarm: $alarmId in area $currentAreaId, ${error.message}")
        }
        // Runs on every failure path after the branch above, returning the icons to their state
        // before the request.
        this.iconStateFlow.value = previousState
        ViewModelResult.Failure(error)
    }
}
