/*
 * Builds the schedule-editing screen from caller-owned state. It reads the selected camera ids and
 * the schedule type from scheduleData, and enables the primary button only while at least one
 * camera is selected; pressing it moves to the "AddScheduleDateTime" route. The body hands the
 * type, selection, house cameras and view model to CameraTypeOptionsContent. The secondary button
 * gets an action built on the shared delete-dialog flag, and back pops the navigation stack.
 */
package com.brabefen.luna.cameras.settings.schedules

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.ui.common.DynamicButtonDynamicBodyScreen

class CameraSchedulesNavContent(
    private val viewModel: CameraSchedulesViewModel,
    private val navController: NavHostController,
    private val scheduleData: State<CameraScheduleData>,
    private val isDeleteDialogVisible: MutableState<Boolean>,
    private val houseCameras: State<List<Doorbell>>
) {

    @Composable
    fun AnimatedVisibilityScope.Content(backStackEntry: NavBackStackEntry) {
        val editMode = viewModel.editMode
        // Reading scheduleData.value inside the composable subscribes to it, so a new selection or
        // type recomposes the screen with fresh ids and type.
        val ids = scheduleData.value.cameraIds
        val scheduleType = scheduleData.value.type

        val header = stringResource(id = R.string.edit_schedule_header)
        val description = stringResource(id = R.string.add_schedule_description)

        // An empty selection disables the primary button, so the date-time step cannot be opened
        // without a camera.
        val isButtonVisible = ids.isNotEmpty()
        // The delete label is passed only in edit mode. Otherwise the second button gets null and
        // is not shown.
        val deleteText =
            if (editMode)
                stringResource(id = R.string.delete)
            else
                null

        // Both remembered actions are created once for this call site; the back action is rebuilt
        // only when navController changes.
        DynamicButtonDynamicBodyScreen(
            title = header,
            description = description,
            primaryButtonEnabled = isButtonVisible,
            secondaryButtonText = deleteText,
            onSecondaryButton = remember { HideDeleteDialogAction(isDeleteDialogVisible) },
            onNavigateBack = remember(navController) { PopBackStackAction(navController) },
            onPrimaryButton = {
                navigateToAddScheduleDateTime(navController)
            },
            body = {
                CameraTypeOptionsContent(
                    type = scheduleType,
                    model = viewModel,
                    doorbells = houseCameras,
                    selectedIds = ids
                )
            }
        )
    }

    private fun navigateToAddScheduleDateTime(navController: NavHostController) {
        navController.navigate("AddScheduleDateTime")
    }
}
