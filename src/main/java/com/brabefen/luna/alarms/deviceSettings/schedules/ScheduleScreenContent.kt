/*
 * Renders the alarm schedules list screen. It starts a load for the hub's house and copies each
 * Loaded result into a local remembered list. It overlays a spinner while loading and shows an
 * error dialog after a load failure. Add and edit taps first prepare the view model, then navigate
 * to the shared AddScheduleTypeArea route.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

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
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms_cameras_common.schedules.SchedulesIntroListScreen
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

/**
 * Display list of schedules
 */
@Composable
fun AnimatedVisibilityScope.screenContent(
    model: AlarmSchedulesViewModel,
    hub: AlarmHub,
    controller: NavHostController,
    onBack: () -> Unit,
    onHelp: () -> Unit,
    viewState: State<AlarmScheduleViewState>,
    entry: NavBackStackEntry
) {
    // Keyed on Unit, so the load runs once when this content enters composition and does not run
    // again if hub later changes.
    LaunchedEffect(Unit) { model.loadAlarmSchedules(hub.houseId) }
    val schedules = remember { mutableStateOf(listOf<AlarmScheduleData>()) }
    val errorDialogShown = remember { mutableStateOf(false) }

    when (val state = viewState.value) {
        is AlarmScheduleViewState.Loaded -> {
            // This runs during composition. mutableStateOf compares values by equality by default,
            // so writing an equal list again does not trigger another recomposition.
            schedules.setSchedules(state.schedules)
        }
        // The spinner is drawn while the list below keeps showing the schedules copied last.
        AlarmScheduleViewState.Progress -> {
            PelneTroProgressSpinnerModal(message = stringResource(id = R.string.LOADING))
        }
        // Matched by equality, so only an Error equal to Error(LOAD) reaches this branch, and
        // other errors fall to else. The effect runs again each time this branch re-enters
        // composition.
        AlarmScheduleViewState.Error(AlarmScheduleError.LOAD) -> {
            LaunchedEffect(Unit) {
                showLoadError(errorDialogShown, schedules)
            }
        }
        else -> {}
    }

    // Confirm and dismiss both just clear the flag, and the list below stays composed while the
    // dialog is up.
    if (errorDialogShown.isErrorDialogShown) {
        PelneTroAlertDialog(
            title = stringResource(id = R.string.ERROR_TITLE),
            message = stringResource(id = R.string.schedules_load_error_description),
            confirmText = stringResource(id = R.string.CANCEL),
            onConfirmClick = errorDialogShown::confirmDialog,
            onDismissRequest = errorDialogShown::dismissDialog
        )
    }
    SchedulesIntroListScreen(
        title = stringResource(id = R.string.schedules),
        infoMessage = stringResource(id = R.string.schedule_list_description),
        infoMessageWhenEmpty = stringResource(id = R.string.schedule_list_description),
        currentSchedules = schedules.schedules,
        onAddScheduleButton = { model.addNewSchedule(hub, controller) },
        onEditSchedule = { model.editSchedule(controller, it) },
        onGetHelpButton = onHelp,
        onNavigateBack = onBack
    )
}
private fun AlarmSchedulesViewModel.editSchedule(
    controller: NavHostController,
    it: AlarmScheduleData
) {
    editAlarmSchedule(it)
    controller.navigate("AddScheduleTypeArea")
}

/**
 * clearEdit runs before the new pending schedule is added for hub.alarmId, and navigation runs
 * last, after both calls.
 */
private fun AlarmSchedulesViewModel.addNewSchedule(
    hub: AlarmHub,
    controller: NavHostController
) {
    clearEdit()
    addNewPendingSchedule(hub.alarmId)
    controller.navigate("AddScheduleTypeArea")
}
private fun MutableState<Boolean>.dismissDialog() {
    setDialogShown(false)
}
private fun MutableState<Boolean>.confirmDialog() {
    setDialogShown(false)
}

private val MutableState<Boolean>.isErrorDialogShown: Boolean
    get() = value

private fun MutableState<Boolean>.setDialogShown(value: Boolean) {
    this.value = value
}

private val MutableState<List<AlarmScheduleData>>.schedules: List<AlarmScheduleData>
    get() = value

private fun MutableState<List<AlarmScheduleData>>.setSchedules(value: List<AlarmScheduleData>) {
    this.value = value
}
/**
 * Internal so that showLoadError in ErrorStateEffect.kt can set the flag through it.
 */
internal fun MutableState<Boolean>.setErrorDialogShown(value: Boolean) {
    setDialogShown(value)
}
internal fun MutableState<List<AlarmScheduleData>>.updateSchedules(value: List<AlarmScheduleData>) {
    setSchedules(value)
}
