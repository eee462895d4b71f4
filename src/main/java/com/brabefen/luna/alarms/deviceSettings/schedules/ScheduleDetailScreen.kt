/*
 * Composable step for choosing a schedule's arm state and its security areas, backed by
 * AlarmSchedulesViewModel and the schedule data state. Selections reach the view model through
 * armStateOptions. Next opens the AddScheduleDateTime route and back pops the stack. In edit mode
 * a delete button raises the caller's showDeleteDialog flag.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.ArmStateRequest
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.ui.common.DynamicButtonDynamicBodyScreen
import com.pelnetro.design.theme.Icons

/**
 * Shows the Arm state screen that includes the buttons and a delete button when editing a schedule.
 */
class ScheduleDetailScreen(
    private val viewModel: AlarmSchedulesViewModel,
    private val navController: NavHostController,
    private val scheduleState: State<AlarmScheduleData?>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val securityAreas: List<SecurityArea>
) {
    @Composable
    fun ScheduleContent(scope: AnimatedVisibilityScope, from: NavBackStackEntry) {
            // editMode is read on each composition and decides whether a delete label is passed.
            // Outside edit mode the secondary text is null.
            val isEditMode = viewModel.editMode

            // Before any data exists, the options show DISARM with no areas selected, so Next
            // starts disabled. The back action is rebuilt only when navController changes. The
            // unkeyed remember keeps the first ShowDeleteDialogAction, which keeps writing to the
            // first showDeleteDialog state it received.
            DynamicButtonDynamicBodyScreen(
                body = {
                    armStateOptions(
                        request = scheduleState.value?.action ?: ArmStateRequest.DISARM,
                        model = viewModel,
                        areas = securityAreas,
                        selectedAreaIds = scheduleState.value?.areaIDs ?: emptySet()
                    )
                },
                title = stringResource(id = R.string.screentitleaddschedule),
                //only enable the next button if an area has been selected
                primaryButtonEnabled = scheduleState.value?.areaIDs.orEmpty().isNotEmpty(),
                primaryButtonText = stringResource(id = R.string.addschedulearmstatenextbtn),
                onNavigateBack = remember(navController) { PopBackStackAction(navController) },
                onPrimaryButton = { navController.navigateToAddDateTime() },
                secondaryButtonText = if (isEditMode) stringResource(id = R.string.delete) else null,
                onSecondaryButton = remember { ShowDeleteDialogAction(showDeleteDialog) }
            )
    }

    private fun NavHostController.navigateToAddDateTime() {
        navigate("AddScheduleDateTime")
    }
}

/**
 * Only ever sets the flag to true. Hiding the dialog is left to whoever owns the state.
 */
class ShowDeleteDialogAction(private val showDeleteDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = true
    }
}
