/*
 * Renders a Compose form for picking either one time or a start/end time range, plus a set of
 * weekdays. TimeAndWeekDaysPicker keeps no selection state of its own. It draws selectedTime,
 * endTime and selectedDays as passed in and reports taps through callbacks, so the caller must
 * feed updated values back for anything on screen to change. Supplying onFallbackTimeSelected
 * switches to range mode, which adds a second time button and a warning when the start falls after
 * the end. Day circles follow the locale's week order and are labelled from ICU short weekday
 * names, falling back to java.time names; a tap sends a fresh set with that day added or removed.
 */
package com.brabefen.luna.ui.common.components

import android.icu.text.DateFormatSymbols
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.brabefen.luna.utils.LocaleUtils
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroParagraphLargeText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * Range mode depends only on whether onFallbackTimeSelected is non-null; passing endTime without
 * that callback still shows the single-time layout.
 */
@Composable
fun TimeAndWeekDaysPicker(
    modifier: Modifier = Modifier,
    selectedTime: LocalTime,
    endTime: LocalTime? = null,
    selectedDays: Set<DayOfWeek>,
    locale: Locale = LocaleUtils.currentLocale(),
    onShowTimePicker: (selectedTime: LocalTime) -> Unit,
    onDaySelection: (Set<DayOfWeek>) -> Unit,
    onFallbackTimeSelected: ((LocalTime) -> Unit)? = null
) {

    // Builds seven consecutive days from the locale's first day; DayOfWeek.plus wraps around, so a
    // Sunday-first locale yields SUNDAY, MONDAY … SATURDAY.
    val daysOfWeek = remember {
        val firstDay = WeekFields.of(locale).firstDayOfWeek
        (0L..6L).map { firstDay.plus(it) }
    }

    // ICU's weekday array is indexed like Calendar constants, with Sunday at 1 through Saturday at
    // 7 and index 0 not a day, which is why toCalendarIndex maps onto 1..7 instead of using the
    // DayOfWeek ordinal.
    val cyclicWeekdayNames = remember {
        DateFormatSymbols.getInstance(locale).getWeekdays(DateFormatSymbols.FORMAT, DateFormatSymbols.SHORT)
    }


    // True in the single-time layout, meaning no end-time callback was given.
    val showTimePicker =  onFallbackTimeSelected == null
    // Only a non-null end strictly earlier than the start counts as invalid, so 22:00 to 06:00 is
    // flagged, while equal times or a missing end are not.
    val hasInvalidRange = endTime?.let { selectedTime > it } ?: false

    // The caller's modifier is applied to the inner Column rather than this Box, so outside sizing
    // and padding sit inside the background colour.
    Box(
        modifier = Modifier.background(MainTheme.colors.backgroundDisabled)
    ) {
        Column(
            modifier = modifier
                .padding(MainTheme.dimens.spacing16),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            PelneTroParagraphMediumText(
                text = stringResource(
                    if (showTimePicker) {
                        R.string.schedule_times_label
                    } else {
                        R.string.schedule_range_times_label
                    }
                )
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The click lambda ignores the time TimeButton passes and reports selectedTime
                // directly.
                TimeButton(
                    time = selectedTime,
                    locale = locale,
                    onClick = { onShowTimePicker(selectedTime) }
                )
                // end time
                if (!showTimePicker) {
                    PelneTroParagraphLargeText(
                        modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                        text = stringResource(R.string.to)
                    )

                    // With no end time yet, the second button shows the start time, and tapping it
                    // hands that same value to onFallbackTimeSelected as the starting point.
                    val endTimeToDisplay = endTime ?: selectedTime

                    // The info icon appears beside the end time only while the range is invalid,
                    // matching the warning row below.
                    TimeButton(
                        time = endTimeToDisplay,
                        locale = locale,
                        icon =  Icons.INFO_CIRCLE.takeIf { hasInvalidRange },
                        onClick = {
                            onFallbackTimeSelected?.invoke(endTime ?: selectedTime)
                        }
                    )
                }
            }

            PelneTroVerticalSpacer16()

            // Days of the week as circular toggle buttons
            PelneTroParagraphMediumText(
                text = stringResource(R.string.schedule_days)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = MainTheme.dimens.spacing16),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // isSelected is read from the selectedDays of this composition, so each tap
                // toggles against the set the caller last supplied.
                daysOfWeek.forEach { dayOfWeek ->
                    val isSelected = dayOfWeek in selectedDays
                    val dayLabel = getWeekdayLabel(
                        cyclicWeekdayNames = cyclicWeekdayNames,
                        locale = locale,
                        dayOfWeek = dayOfWeek
                    )

                    DayCircle(
                        label = dayLabel,
                        selected = isSelected,
                        onClick = {
                            onDayToggled(
                                dayOfWeek = dayOfWeek,
                                isSelected = isSelected,
                                selectedDays = selectedDays,
                                onDaySelection = onDaySelection
                            )
                        }
                    )
                }
            }


            // The showTimePicker check keeps the warning hidden in single-time mode even when an
            // earlier endTime was passed.
            if ( !showTimePicker && hasInvalidRange) {
                Row(
                    verticalAlignment = Alignment.Top,
                ){
                    PelneTroIcon(
                        modifier = Modifier.padding(end = MainTheme.dimens.spacing4),
                        icon = Icons.INFO_CIRCLE,
                    )

                    PelneTroParagraphMediumText(
                        text = stringResource(R.string.time_range_invalid)
                    )
                }

            }
        }
    }
}

/**
 * A selected day is filled with contentPrimary and carries a white label; an unselected one is
 * white with a thin border and a contentPrimary label. indication = null removes the press ripple.
 */
@Composable
private fun DayCircle(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {

    val tintColor = MainTheme.colors.contentPrimary
    val tintColorContent =  Color.White

    Surface(
        modifier = Modifier
            .size(MainTheme.dimens.spacing40)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        shape = CircleShape,
        color = if (selected) tintColor else tintColorContent,
        border = if (!selected) {
            BorderStroke(1.dp, MainTheme.colors.backgroundSecondary)
        } else null
    ) {
        Box(contentAlignment = Alignment.Center) {
            PelneTroLabelMediumText(
                text = label,
                color = if (!selected) tintColor else tintColorContent
            )
        }
    }
}

/**
 * getOrElse falls back to the java.time short name when the calendar index lies outside the ICU
 * array, so a short array never throws.
 */
private fun getWeekdayLabel(
    cyclicWeekdayNames: Array<String>,
    locale: Locale,
    dayOfWeek: DayOfWeek
): String {
    return cyclicWeekdayNames.getOrElse(dayOfWeek.toCalendarIndex()) {
        dayOfWeek.getDisplayName(TextStyle.SHORT, locale)
    }
}

// Position of the day in the DateFormatSymbols weekday array, where Sunday is 1
private fun DayOfWeek.toCalendarIndex(): Int = when (this) {
    DayOfWeek.MONDAY -> 2
    DayOfWeek.TUESDAY -> 3
    DayOfWeek.WEDNESDAY -> 4
    DayOfWeek.THURSDAY -> 5
    DayOfWeek.FRIDAY -> 6
    DayOfWeek.SATURDAY -> 7
    DayOfWeek.SUNDAY -> 1
}

/**
 * Turns the day's current state into its target state: a selected day is asked to be removed, an
 * unselected one to be added.
 */
private fun onDayToggled(
    dayOfWeek: DayOfWeek,
    isSelected: Boolean,
    selectedDays: Set<DayOfWeek>,
    onDaySelection: (Set<DayOfWeek>) -> Unit
) {
    toggleDay(selectedDays, onDaySelection, dayOfWeek, !isSelected)
}

private fun toggleDay(
    selectedDays: Set<DayOfWeek>,
    onDaySelection: (Set<DayOfWeek>) -> Unit,
    dayOfWeek: DayOfWeek,
    isSelected: Boolean
) {
    // Works on a copy, so the caller's set is never changed in place; adding a day already present
    // or removing an absent one leaves the copy equal to the input, yet onDaySelection still
    // fires.
    val newDays = selectedDays.toMutableSet().apply {
        if (isSelected) add(dayOfWeek) else remove(dayOfWeek)
    }
    onDaySelection(newDays)
}

@Composable
private fun TimeButton(
    time: LocalTime,
    locale: Locale,
    icon: Icons? = null,
    onClick: (LocalTime) -> Unit
) {

    val colorButton = ButtonDefaults.buttonColors(
        backgroundColor = MainTheme.colors.backgroundSecondary,
        contentColor = MainTheme.colors.contentPrimary
    )

    // Built once per TimeButton from the locale's SHORT time style, so 21:30 may render as "9:30
    // PM" in US English or "21:30" in German.
    val formatter = remember {
        DateTimeFormatter
            .ofLocalizedTime(FormatStyle.SHORT)
            .withLocale(locale)
    }

    // onClick receives the time this button displays, which callers can use or ignore.
    Button(
        onClick = { onClick(time) },
        modifier = Modifier.padding(vertical = MainTheme.dimens.spacing16),
        colors = colorButton
    ) {
        PelneTroParagraphLargeText(text = time.format(formatter))
        // An icon, when given, sits after the time text with a small start gap inside the same
        // button.
        icon?.let {
            PelneTroIcon(
                modifier = Modifier.padding(start = MainTheme.dimens.spacing4),
                icon = it,
            )
        }
    }
}
