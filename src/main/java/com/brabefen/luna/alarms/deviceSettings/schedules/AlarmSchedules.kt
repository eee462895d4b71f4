package com.brabefen.luna.alarms.deviceSettings.schedules

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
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

    SchedulesHost(
        controller = controller,
        showDeleteDialog = showDeleteDialog,
        succeeded = viewState.value is AlarmScheduleViewState.Success,
        deleteFailed = viewState.value == AlarmScheduleViewState.Error(AlarmScheduleError.DELETE),
        deleting = viewState.value is AlarmScheduleViewState.DeleteProgress,
        onDeletePendingSchedule = { model.deletePendingSchedule() },
        // Screen 1: Schedule List / Intro Screen
        introList = {
            screenContent(
                model = model,
                hub = alarmHub,
                controller = controller,
                onBack = onNavigateBack,
                onHelp = onGetHelpButton,
                viewState = viewState,
                entry = it
            )
        },
        // Screen 2: Detail Screen (Area Selection)
        typeRoute = "AddScheduleTypeArea",
        typeStep = {
            ScheduleDetailScreen(model, controller, pendingSchedule, showDeleteDialog, securityAreas).ScheduleContent(this, it)
        },
        // Screen 3: Time Setting Screen
        timeStep = {
            ScheduleTimeScreen(pickedTime, controller, model, pendingSchedule, showDeleteDialog, onShowTimePicker)
                .AddScheduleContent(this, it)
        },
        // Screen 4: Name Screen
        nameStep = {
            with(NameInputContent(controller, model, alarmHub, pendingSchedule, securityAreas, viewState, showDeleteDialog)) {
                content(it)
            }
        },
        // Screen 5: Error Screen
        errorPage = { with(ErrorContent(model, controller, viewState)) { content(it) } },
    )
}

/**
 * The frame of a schedules flow, the alarm's or the cameras': the list ([introList]), the steps of a new or edited
 * schedule ([typeRoute], then the days and times, then the name) and the error page as routes of [controller]; the
 * dialog that asks to delete the pending schedule ([showDeleteDialog], hoisted so that every step can raise it), the
 * spinner while it is deleted, the way back to the list once a schedule is saved or deleted, and the error page when
 * deleting fails.
 */
@Composable
fun SchedulesHost(
    controller: NavHostController,
    showDeleteDialog: MutableState<Boolean>,
    succeeded: Boolean,
    deleteFailed: Boolean,
    deleting: Boolean,
    onDeletePendingSchedule: () -> Unit,
    introList: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit,
    typeRoute: String,
    typeStep: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit,
    timeStep: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit,
    nameStep: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit,
    errorPage: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit,
) {
    // On a saved or deleted schedule, navigate back to the Schedules Intro List screen
    LaunchedEffect(succeeded) {
        if (succeeded) {
            // With inclusive set to false the intro list stays on the stack, and every step above
            // it is removed.
            controller.popBackStack("SchedulesIntroList", false)
        }
    }

    // On error deleting the pending schedule, show the error screen
    if (deleteFailed) {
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
                onDeletePendingSchedule()
                showDeleteDialog.value = false
            },
            onDismissRequest = { showDeleteDialog.value = false }
        )
    }

    // Show a spinner while the schedule is being deleted
    if (deleting) {
        PelneTroProgressSpinnerModal(
            message = stringResource(R.string.saving_changes)
        )
    }

    NavHost(
        navController = controller,
        startDestination = "SchedulesIntroList"
    ) {
        defaultTransitionComposable("SchedulesIntroList", content = introList)
        defaultTransitionComposable(typeRoute, content = typeStep)
        defaultTransitionComposable("AddScheduleDateTime", content = timeStep)
        defaultTransitionComposable("AddScheduleName", content = nameStep)
        defaultTransitionComposable("SaveScheduleError", content = errorPage)
    }
}
