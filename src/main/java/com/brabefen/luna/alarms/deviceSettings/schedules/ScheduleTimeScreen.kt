/*
 * Composable step for picking a schedule's activation time and weekdays. TimePickerContent renders
 * the picker, sending day changes to the view model and time changes to the caller's
 * onTimeChanged. On Next the chosen time is stored and then checked for conflicts. A conflict
 * opens a local alert and keeps the user here; otherwise the AddScheduleName route opens. In edit
 * mode a delete button raises the caller's showDeleteDialog flag.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.DynamicButtonDynamicBodyScreen
import com.brabefen.luna.ui.common.components.TimeAndWeekDaysPicker
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import java.time.DayOfWeek
import java.time.LocalTime

/**
 * Shows the time screen that includes the time and days picker and a delete button when editing a schedule.
 */
class ScheduleTimeScreen(
    private val time: LocalTime,
    private val navController: NavHostController,
    private val viewModel: AlarmSchedulesViewModel,
    private val scheduleState: State<AlarmScheduleData?>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val onTimeChanged: (LocalTime) -> Unit
) {
    @Composable
    fun AddScheduleContent(scope: AnimatedVisibilityScope, from: NavBackStackEntry) {
        // Falls back to the constructor time until the schedule data has an activation time, and
        // to no days until days are picked.
        val selectedTime = scheduleState.value?.activationTime ?: time
        val selectedDays = scheduleState.value?.activationDays ?: emptySet()
        // The conflict-dialog flag is remembered, so it survives recomposition but starts false
        // again once this content leaves composition.
        val showConflictDialog = remember { mutableStateOf(false) }

        if (showConflictDialog.isDialogShown()) {
            // Dismissing and confirming both just clear the flag. The time already stored by
            // setTime is not undone.
            PelneTroAlertDialog(
                onDismissRequest = { showConflictDialog.dismissConflictDialog() },
                title = stringResource(R.string.scheduletimeconflictdialogtitle),
                subTitle = stringResource(R.string.scheduletimeconflictdialogsubtitle),
                rightButtonText = stringResource(id = R.string.multiselectdialogconfirmbtn),
                onRightClick = { showConflictDialog.dismissScheduleDialog() }
            )
        }

        // The Next handler uses the selectedTime captured in the latest composition, so the saved
        // time is the one currently shown.
        DynamicButtonDynamicBodyScreen(
            body = {
                TimePickerContent(
                    time = selectedTime,
                    onTimeChanged = onTimeChanged,
                    days = selectedDays,
                    viewModel = viewModel
                ).TimeAndDaysPicker(scope = this)
            },
            title = stringResource(id = R.string.screentitleaddschedule),
            //only enable the next button if an at least 1 day has been selected
            primaryButtonEnabled = scheduleState.value?.activationDays?.isNotEmpty() == true,
            primaryButtonText = stringResource(id = R.string.addschedulearmstatenextbtn),
            onNavigateBack = remember(navController) { PopBackStackFunction(navController) },
            onPrimaryButton = {
                viewModel.onTimeSelected(selectedTime, navController, showConflictDialog)
            },
            secondaryButtonText = if (viewModel.editMode) stringResource(id = R.string.delete) else null,
            onSecondaryButton = remember { ShowDeleteDialogFunction(showDeleteDialog) }
        )
    }

    /**
     * setTime runs before the conflict check, so the model holds the chosen time even when a
     * conflict keeps the user on this screen. Only a time without conflicts moves on to naming.
     */
    private fun AlarmSchedulesViewModel.onTimeSelected(
        selectedTime: LocalTime,
        navController: NavHostController,
        showConflictDialog: MutableState<Boolean>
    ) {
        setTime(selectedTime)
        if (checkForScheduleConflicts(selectedTime)) {
            showConflictDialog.showDialog()
        } else {
            navController.navigateToAddScheduleName()
        }
    }

    /**
     * These helpers read or write the same Boolean state, and both dismiss variants set it to
     * false.
     */
    private fun MutableState<Boolean>.isDialogShown() = value

    private fun MutableState<Boolean>.showDialog() {
        value = true
    }

    private fun MutableState<Boolean>.dismissConflictDialog() {
        value = false
    }

    private fun MutableState<Boolean>.dismissScheduleDialog() {
        value = false
    }

    private fun NavHostController.navigateToAddScheduleName() {
        navigate("AddScheduleName")
    }

}

/**
 * The screen remembers this object keyed on navController, so a new controller gets a new
 * instance.
 */
class PopBackStackFunction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() = navController.popBack()
    private fun NavHostController.popBack() {
        popBackStack()
    }
}

/**
 * The default argument true means invoke always shows the dialog; nothing here hides it again.
 */
class ShowDeleteDialogFunction(private val showDeleteDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = showDeleteDialog.showDeleteScheduleDialog()
    private fun MutableState<Boolean>.showDeleteScheduleDialog(show: Boolean = true) {
        value = show
    }
}

class TimePickerContent(
    private val time: LocalTime,
    private val days: Set<DayOfWeek>,
    private val onTimeChanged: (LocalTime) -> Unit,
    private val viewModel: AlarmSchedulesViewModel
) {
    /**
     * onDaySelection is remembered per view model, so the day callback stays the same object
     * across recompositions, while onTimeChanged is passed straight through.
     */
    @Composable
    fun TimeAndDaysPicker(scope: ColumnScope) {
        TimeAndWeekDaysPicker(
            selectedTime = time,
            selectedDays = days,
            onShowTimePicker = onTimeChanged,
            onDaySelection = remember(viewModel) { ChangeDaysFunction(viewModel) }
        )
    }
}

class ChangeDaysFunction(private val viewModel: AlarmSchedulesViewModel) : (Set<DayOfWeek>) -> Unit {

    /**
     * Passes the whole new day set to setDays. An empty set leaves Next disabled on the time
     * screen.
     */
    override operator fun invoke(selectedDays: Set<DayOfWeek>) = viewModel.updateDaysOfWeek(selectedDays)

    private fun AlarmSchedulesViewModel.updateDaysOfWeek(days: Set<DayOfWeek>) {
        setDays(days)
    }
}
