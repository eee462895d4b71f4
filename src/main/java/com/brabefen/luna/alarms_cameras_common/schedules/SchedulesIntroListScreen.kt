/*
 * Shows the schedules intro screen in one of two layouts, chosen by whether the list is empty.
 * With no schedules, it shows an information screen whose only action is adding a schedule.
 * Otherwise it shows a list screen where each schedule is a tappable row that passes that schedule
 * to the edit callback. Both layouts share the title, the add-schedule button label, the add
 * callback and back navigation, but only the list layout offers the help action.
 */
package com.brabefen.luna.alarms_cameras_common.schedules

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.alarms.deviceSettings.schedules.ScheduleUiData
import com.brabefen.luna.ui.common.DynamicButtonInformationScreen
import com.brabefen.luna.ui.common.SingleButtonListItemScreen
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons

/**
 * T is bounded by ScheduleUiData so each row can read the schedule's name, icon and
 * context-dependent description.
 */
@Composable
fun <T : ScheduleUiData> SchedulesIntroListScreen(
    title: String,
    infoMessage: String,
    infoMessageWhenEmpty: String,
    currentSchedules: List<T>,
    onAddScheduleButton: () -> Unit,
    onEditSchedule: (T) -> Unit,
    onGetHelpButton: () -> Unit,
    onNavigateBack: () -> Unit,
) {
    // An empty list uses infoMessageWhenEmpty and offers no get-help action.
    if (currentSchedules.isEmpty()) {
        DynamicButtonInformationScreen(
            title = title,
            infoMessage = infoMessageWhenEmpty,
            topInfoInDp = true,
            buttonText = stringResource(R.string.button_add_schedule),
            onButtonOneClicked = onAddScheduleButton,
            onNavigateBack = onNavigateBack,
        )
    } else {
        // The Context is read here, outside the row lambda, because getDescription needs it to
        // build each row's subtitle.
        val context = LocalContext.current
        // Each row's click lambda is remembered with onEditSchedule and the row's schedule as
        // keys. It is rebuilt only when either changes and always edits that row's own schedule.
        SingleButtonListItemScreen(
            title = title,
            infoMessage = infoMessage,
            buttonText = stringResource(R.string.button_add_schedule),
            currentList = currentSchedules,
            onButtonOneClicked = onAddScheduleButton,
            onNavigateBack = onNavigateBack,
            onGetHelpClicked = onGetHelpButton,
            topInfoInDp = true,
        ) { schedule ->
            PelneTroListItem(
                mainText = schedule.name,
                subtitle = schedule.getDescription(context),
                icon = schedule.icon.resId,
                trailingIcon = Icons.CHEVRON_RIGHT.resId,
                onClick = remember(onEditSchedule, schedule) {
                    { onEditSchedule(schedule) }
                },
            )
        }
    }
}
