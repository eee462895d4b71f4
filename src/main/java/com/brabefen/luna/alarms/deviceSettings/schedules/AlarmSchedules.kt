package com.brabefen.luna.alarms.deviceSettings.schedules

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import java.time.LocalTime

/**
 * Hosts the whole schedule flow. One view model instance is passed to every destination, so the
 * pending schedule carries over between steps.
 */
@Composable
fun AlarmSchedulesNavHost(
    controller: NavHostController,
    model: AlarmSchedulesViewModel = hiltViewModel(),
    pickedTime: LocalTime,
    onGetHelpButton: () -> Unit,
    onShowTimePicker: (LocalTime) -> Unit,
    securityAreas: List<SecurityArea>,
    onNavigateBack: () -> Unit,
    alarmHub: AlarmHub
) {
    val pendingSchedule = model.pendingAlarmSchedule.collectAsState()
    // Hoisted above the NavHost so that the detail, time and name screens can all raise the same
    // delete dialog.
    val showDeleteDialog = remember { mutableStateOf(false) }
    val viewState = model.viewState.collectAsState()

    // On time picked
    LaunchedEffect(pickedTime) {
        model.setTime(pickedTime)
    }

    // On successful schedule set up, navigate back to the Schedules Intro List screen
    LaunchedEffect(viewState.value) {
        if (viewState.value is AlarmScheduleViewState.Success) {
            // With inclusive set to false the intro list stays on the stack, and every step above
            // it is removed.
            controller.popBackStack("SchedulesIntroList", false)
        }
    }

    // On error deleting the pending schedule, show the error screen
    if (viewState.value == AlarmScheduleViewState.Error(AlarmScheduleError.DELETE)) {
        // Keyed on Unit, so the navigation runs once each time this branch enters composition. It
        // does not repeat while the error state stays.
        LaunchedEffect(Unit) {
            controller.navigate("SaveScheduleError")
        }
    }

    // Delete Schedule alert Dialog
    if (showDeleteDialog.value) {
        // Only confirm deletes the schedule. Dismiss and cancel just close the dialog.
        PelneTroAlertDialog(
            title = stringResource(R.string.delete_schedule),
            message = stringResource(R.string.delete_schedule_alert),
            confirmText = stringResource(R.string.delete),
            dismissText = stringResource(R.string.cancel),
            onDismiss = { showDeleteDialog.value = false },
            onConfirm = {
                model.deletePendingSchedule()
                showDeleteDialog.value = false
            },
            onDismissRequest = { showDeleteDialog.value = false }
        )
    }

    // Show a spinner while the schedule is being deleted
    if (viewState.value is AlarmScheduleViewState.DeleteProgress) {
        PelneTroProgressSpinnerModal(
            message = stringResource(R.string.saving_changes)
        )
    }

    NavHost(
        navController = controller,
        startDestination = "SchedulesIntroList"
    ) {
        // Screen 1: Schedule List / Intro Screen
        defaultTransitionComposable("SchedulesIntroList") {
            ScheduleScreenContent(
                model = model,
                alarmHub = alarmHub,
                controller = controller,
                onGetHelpButton = onGetHelpButton,
                onNavigateBack = onNavigateBack,
                viewState = viewState
            )
        }

        // Screen 2: Detail Screen (Area Selection)
        defaultTransitionComposable("AddScheduleTypeArea") {
            ScheduleDetailScreen(
                model = model,
                controller = controller,
                pendingSchedule = pendingSchedule,
                showDeleteDialog = showDeleteDialog,
                securityAreas = securityAreas
            )
        }

        // Screen 3: Time Setting Screen
        defaultTransitionComposable("AddScheduleDateTime") {
            ScheduleTimeScreen(
                pickedTime = pickedTime,
                controller = controller,
                model = model,
                pendingSchedule = pendingSchedule,
                showDeleteDialog = showDeleteDialog,
                onShowTimePicker = onShowTimePicker
            )
        }

        // Screen 4: Name Screen
        defaultTransitionComposable("AddScheduleName") {
            NameInputContent(
                controller = controller,
                model = model,
                alarmHub = alarmHub,
                pendingSchedule = pendingSchedule,
                securityAreas = securityAreas,
                viewState = viewState,
                showDeleteDialog = showDeleteDialog,
            )
        }

        // Screen 5: Error Screen
        defaultTransitionComposable("SaveScheduleError") {
            ErrorContent(model = model,  controller = controller, viewState = viewState)
        }
    }
}

@Composable
private fun ScheduleScreenContent(
    model: AlarmSchedulesViewModel,
    alarmHub: AlarmHub,
    controller: NavHostController,
    onGetHelpButton: () -> Unit,
    onNavigateBack: () -> Unit,
    viewState: State<AlarmScheduleViewState>
) {
    // Runs each time the intro destination enters composition, so the list reloads after the flow
    // returns here.
    LaunchedEffect(Unit) {
        model.loadAlarmSchedules(alarmHub.houseId)
    }
    AlarmSchedulesIntroScreen(
        controller = controller,
        onGetHelp = onGetHelpButton,
        onBack = onNavigateBack,
        viewState = viewState
    )
}

/**
 * A null pending schedule is shown as a fresh AlarmScheduleData, so the screen always gets a
 * non-null value.
 */
@Composable
private fun ScheduleDetailScreen(
    model: AlarmSchedulesViewModel,
    controller: NavHostController,
    securityAreas: List<SecurityArea>,
    pendingSchedule: State<AlarmScheduleData?>,
    showDeleteDialog: MutableState<Boolean>
) = AlarmSchedulesDetailScreen(
    controller = controller,
    securityAreas = securityAreas,
    pendingSchedule = pendingSchedule.value?: AlarmScheduleData(),
    onDateTimeUpdate = { model.setDateTime(it) },
    onNavigateBack = { controller.popBackStack("SchedulesIntroList", false) },
    onDeletePendingSchedule = { showDeleteDialog.value = true }
)

/**
 * The pending schedule's time takes precedence on submit. pickedTime is used only when nothing is
 * pending.
 */
@Composable
private fun ScheduleTimeScreen(
    pickedTime: LocalTime,
    controller: NavHostController,
    model: AlarmSchedulesViewModel,
    pendingSchedule: State<AlarmScheduleData?>,
    showDeleteDialog: MutableState<Boolean>,
    onShowTimePicker: (LocalTime) -> Unit
) = AlarmSchedulesTimeScreen(
    pickedTime = pickedTime,
    controller = controller,
    onDateTimeSubmit = { time ->
        model.setDateTime(pendingSchedule.value?.time ?: pickedTime)
        controller.navigate("AddScheduleName")
    },
    onNavigateBack = { controller.popBackStack("AddScheduleTypeArea", false) },
    pendingSchedule = pendingSchedule.value?: AlarmScheduleData(),
    tapToPickedTime = {
        pickedTime.let { onShowTimePicker(it) }
    },
    onDeletePendingSchedule = { showDeleteDialog.value = true }
)

/**
 * Back from the name step returns to the time step and leaves the pending schedule in place.
 */
@Composable
private fun NameInputContent(
    controller: NavHostController,
    model: AlarmSchedulesViewModel,
    alarmHub: AlarmHub,
    pendingSchedule: State<AlarmScheduleData?>,
    securityAreas: List<SecurityArea>,
    viewState: State<AlarmScheduleViewState>,
    showDeleteDialog: MutableState<Boolean>
) = AlarmSchedulesNameInputScreen(
    onNavigateBack = { controller.popBackStack("AddScheduleDateTime", false) },
    controller = controller,
    pendingSchedule = pendingSchedule.value?: AlarmScheduleData(),
    hub = alarmHub,
    securityAreas = securityAreas,
    onSetNickname = { model.setNickname(it) },
    onSave = { model.saveSchedule() },
    viewState = viewState,
    onDelete = { showDeleteDialog.value = true }
)

@Composable
private fun ErrorContent(
    model: AlarmSchedulesViewModel,
    controller: NavHostController,
    viewState: State<AlarmScheduleViewState>,
) {
    val errorType = viewState.value

    // If the state is no longer an Error by the time this screen composes, the SAVE error is
    // shown.
    AlarmSchedulesErrorScreen(
        error = (errorType as? AlarmScheduleViewState.Error)?.error ?: AlarmScheduleError.SAVE,
        onTryAgain = {
            model.clearAlarmViewState()
            controller.navigate("AddScheduleName") },
        onCancel = { controller.popBackStack("SchedulesIntroList", false) }
    )
}
