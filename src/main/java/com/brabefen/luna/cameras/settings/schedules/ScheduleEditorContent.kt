/*
 * Renders the first step of the schedule editor: a screen whose body is a time picker section,
 * with a Next button and, in edit mode, a delete button. The class receives its state, view model,
 * navigation controller, coroutine scope and time updater once. On each recomposition the
 * composable reads the current schedule to seed the start and end times, falling back to the given
 * defaults. Next hands the times to the view model and then navigates to the naming route, and
 * back pops the stack.
 */
package com.brabefen.luna.cameras.settings.schedules

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brabefen.luna.R
import com.brabefen.luna.ui.common.DynamicButtonDynamicBodyScreen

import java.time.LocalTime
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class ScheduleEditorContent(
    private val defaultStartTime: LocalTime,
    private val defaultEndTime: LocalTime,
    private val navController: NavHostController,
    private val viewModel: CameraSchedulesViewModel,
    private val scheduleState: State<CameraScheduleData>,
    private val isConfirmDialogVisible: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val timeUpdater: suspend (time: LocalTime) -> Deferred<LocalTime>
) {

    @Composable
    fun AnimatedVisibilityScope.ScheduleEditorContent(backStackEntry: NavBackStackEntry) {
        // A null activation or deactivation time is replaced by the matching constructor default,
        // so both times are always non-null from here on.
        var startTime = scheduleState.value.activationTime ?: defaultStartTime
        var endTime = scheduleState.value.deactivationTime ?: defaultEndTime
        val selectedDays = scheduleState.value.activationDays
        val title = stringResource(R.string.camera_settings_schedules_editor_title)
        val primaryText = stringResource(R.string.button_label_next_caps)
        // An empty set of activation days keeps Next disabled, so the user cannot move on without
        // choosing at least one day.
        val primaryEnabled = selectedDays.isNotEmpty()
        val showSecondary = viewModel.editMode
        // The delete button appears only in edit mode; otherwise null is passed.
        val secondaryText = if (showSecondary) stringResource(R.string.delete) else null
        DynamicButtonDynamicBodyScreen(
            title = title,
            primaryButtonText = primaryText,
            primaryButtonEnabled = primaryEnabled,
            secondaryButtonText = secondaryText,
            onSecondaryButton = { showDeleteScheduleDialog(isConfirmDialogVisible) },
            onNavigateBack = { navController.popBackStack() },
            onPrimaryButton = { saveTimesAndNavigate(viewModel, startTime, endTime, navController) },
            body = { with(TimePickerSection(Ref.ObjectRef<LocalTime>().apply { element = startTime }, Ref.ObjectRef<LocalTime>().apply { element = endTime }, selectedDays, viewModel, scope, timeUpdater)) { content() } }
        )
    }

    private fun saveTimesAndNavigate(
        viewModel: CameraSchedulesViewModel,
        startTime: LocalTime,
        endTime: LocalTime,
        navController: NavHostController
    ) {
        // The times are stored in the view model before navigating, so they are already set when
        // the AddScheduleName route opens.
        viewModel.setTime(startTime, endTime)
        navController.navigate("AddScheduleName")
    }
}
