/*
 * Renders the naming step of the schedule editor and the save flow that follows it. The composable
 * builds a suggested name and reacts to the view model's view state: a save error navigates to an
 * error route, and progress shows a spinner modal. Pressing save stores the entered name in the
 * view model and opens an exit confirmation dialog. Confirming that dialog calls
 * savePendingSchedule with the name given to the class. Back pops the stack, and in edit mode a
 * trailing delete icon raises the delete dialog state.
 */
package com.brabefen.luna.cameras.settings.schedules

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brabefen.luna.R
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.ui.common.universal.setup.NameInputScreen
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons

class ScheduleNameContent(
    private val viewState: State<CameraScheduleViewState>,
    private val navController: NavHostController,
    private val viewModel: CameraSchedulesViewModel,
    private val scheduleName: String,
    private val scheduleState: State<CameraScheduleData>,
    private val houseCameras: State<List<Doorbell>>,
    private val isDeleteDialogVisible: MutableState<Boolean>
) {

    @Composable
    fun AnimatedVisibilityScope.ScheduleNameContent(backStackEntry: NavBackStackEntry) {
        // This state is local to this composition. It starts hidden, survives recomposition, and
        // is set back to false only by confirming.
        val isExitConfirmationVisible = remember { mutableStateOf(false) }
        // Without a stored name, suggest the schedule type followed by the names of its cameras
        val defaultName = run {
            val typeText = stringResource(getScheduleTypeLabelRes(scheduleState.value.type))
            var baseName = scheduleState.value.name
            if (baseName.isEmpty()) {
                // Camera ids with no matching house camera are dropped. For example, ids [1, 2]
                // where only camera 1 exists and is named Porch give just Porch.
                val cameraNames = scheduleState.value.cameraIds.mapNotNull { id ->
                    houseCameras.value.find { it.ID == id }?.name
                }
                // joinToString separates names with ", ". If no camera matches, the suggestion
                // ends with the type label and " - ".
                baseName = "$typeText - ${cameraNames.joinToString()}"
            }
            baseName
        }

        // This is an equality check against the SAVE error, so other error states do not trigger
        // this navigation.
        if (viewState.value == CameraScheduleViewState.Error(CameraScheduleError.SAVE)) {
            // LaunchedEffect with a Unit key runs once while this branch stays composed, so
            // recomposition does not repeat the navigation.
            LaunchedEffect(Unit) {
                logger.info("Camera Schedules view state: ${viewState.value}")
                navController.navigate("SaveScheduleError")
            }
        }

        // The modal is drawn in addition to the name screen below, not in place of it.
        if (viewState.value is CameraScheduleViewState.Progress) {
            PelneTroProgressSpinnerModal(stringResource(id = R.string.button_label_saving_caps))
        }

        if (isExitConfirmationVisible.value) {
            PelneTroAlertDialog(
                title = stringResource(R.string.exit_without_saving_dialog_title),
                text = stringResource(R.string.exit_without_saving_dialog_body),
                confirmButtonText = stringResource(R.string.yes_button_text),
                onConfirm = {
                    isExitConfirmationVisible.value = false
                    viewModel.savePendingSchedule(scheduleName)
                }
            )
        }

        // The trailing delete icon is present only in edit mode. Otherwise null is passed and no
        // icon is shown.
        NameInputScreen(
            title = stringResource(R.string.camera_settings_schedules_editor_title),
            showBackArrow = true,
            trailingIconResId = if (viewModel.editMode) Icons.DELETE.resId else null,
            onSecondaryButtonClicked = {
                showDeleteScheduleDialog(isDeleteDialogVisible)
            },
            defaultName = defaultName,
            onPrimaryButtonClicked = {
                viewModel.setName(it)
                isExitConfirmationVisible.value = true
            },
            primaryButtonText = stringResource(id = R.string.save_button),
            onBackPressed = { navController.popBackStack() }
        )
    }
}
