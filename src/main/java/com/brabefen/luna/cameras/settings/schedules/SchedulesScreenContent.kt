/*
 * Shows a house's camera schedules, asks the view model to load them once, and copies the view
 * state into local remembered state. A Loaded state stores its schedules in schedulesState and
 * Progress overlays a spinner. A load error clears the list and opens an alert. Other states leave
 * the last list untouched. The add and edit actions set up the view model before navigating to the
 * "AddScheduleTypeCamera" route.
 */
package com.brabefen.luna.cameras.settings.schedules

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.brabefen.luna.R

import com.brabefen.luna.alarms_cameras_common.schedules.SchedulesIntroListScreen
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

@Composable
fun SchedulesScreenContent(
    model: CameraSchedulesViewModel,
    id: String,
    controller: NavHostController,
    onNavigateBack: () -> Unit,
    onFinish: () -> Unit,
    viewState: State<CameraScheduleViewState>,
) {
    // Keyed on Unit, this effect runs once while the composable stays in composition, so later
    // recompositions do not reload.
    LaunchedEffect(Unit) {
        model.loadCameraSchedules(houseId = id)
    }
    val schedulesState = remember { mutableStateOf(emptyList<CameraScheduleData>()) }
    val deleteDialogVisible = remember { mutableStateOf(false) }

    when (val state = viewState.value) {
        is CameraScheduleViewState.Loaded -> {
            // The list is written during composition and kept in remembered state, so it stays
            // visible when the view state later moves to Progress or another state.
            schedulesState.value = state.schedules
        }

        CameraScheduleViewState.Progress -> {
            PelneTroProgressSpinnerModal(stringResource(id = R.string.Devices_Loading))
        }

        // This branch matches only an Error equal to the LOAD error, and other errors fall through
        // to else. Its Unit-keyed effect clears the list and opens the dialog once while the
        // branch stays composed.
        CameraScheduleViewState.Error(CameraScheduleError.LOAD) -> {
            LaunchedEffect(Unit) {
                schedulesState.value = emptyList()
                deleteDialogVisible.value = true
            }
        }
        else -> { }
    }

    if (deleteDialogVisible.value) {
        // Confirming and dismissing both do the same thing here: they only hide the dialog.
        PelneTroAlertDialog(
            title = stringResource(id = 2132084691),
            text = stringResource(id = 2132087440),
            confirmButtonText = stringResource(id = 2132082994),
            onConfirm = {
                deleteDialogVisible.value = false
            },
            onDismissRequest = {
                deleteDialogVisible.value = false
            }
        )
    }


    // In both callbacks the view model calls run before navigate, and adding clears any edit
    // before it creates the pending schedule.
    SchedulesIntroListScreen(
        title = stringResource(id = R.string.Schedules_Title),
        infoMessage = stringResource(id = R.string.Schedules_Add_Description),
        infoMessageWhenEmpty = stringResource(id = R.string.Schedules_Add_Description),
        currentSchedules = schedulesState.value,
        onAddScheduleButton = {
            model.clearEdit()
            model.addNewPendingSchedule()
            controller.navigate(route = "AddScheduleTypeCamera")
        },
        onEditSchedule = {
            model.editCameraSchedule(cameraScheduleData = it)
            controller.navigate(route = "AddScheduleTypeCamera")
        },
        onNavigateBack = onNavigateBack,
        onGetHelpButton = onFinish,
    )
}
