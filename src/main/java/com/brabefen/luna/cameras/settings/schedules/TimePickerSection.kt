/*
 * Shows a time and week-day picker for a camera schedule and sends every change to the view model.
 * Start and end times sit in Ref.ObjectRef holders shared with the caller, so coroutines launched
 * on scope write the chosen values where the next composition reads them. Both time callbacks
 * await updateStart, whose null result keeps the previous value; a new start shifts the end by the
 * old length, and setTime always gets both times.
 */
package com.brabefen.luna.cameras.settings.schedules

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.brabefen.luna.ui.common.components.TimeAndWeekDaysPicker
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalTime
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

class TimePickerSection(
    private val startTime: Ref.ObjectRef<LocalTime>,
    private val endTime: Ref.ObjectRef<LocalTime>,
    private val selectedDays: Set<DayOfWeek>,
    private val viewModel: CameraSchedulesViewModel,
    private val scope: CoroutineScope,
    private val updateStart: suspend (LocalTime) -> Deferred<LocalTime?>
) {
    @Composable
    fun ColumnScope.content() {
        TimeAndWeekDaysPicker(
            selectedTime = startTime.element,
            endTime = endTime.element,
            selectedDays = selectedDays,
            onShowTimePicker = { launchStartTimeUpdate(scope, startTime,endTime, updateStart, viewModel, it) },
            onDaySelection = { updateDays(viewModel, it) },
            onFallbackTimeSelected = { launchEndTimeUpdate(scope, updateStart, endTime, viewModel, startTime, it) }
        )
    }

    companion object {
        private fun launchStartTimeUpdate(
            scope: CoroutineScope, startTime: Ref.ObjectRef<LocalTime>, endTime: Ref.ObjectRef<LocalTime>,
            updateStart: suspend (LocalTime) -> Deferred<LocalTime?>, viewModel: CameraSchedulesViewModel, it: LocalTime
        ) {
            scope.launch {
                // Moving the start keeps the schedule's length
                val duration = Duration.between(startTime.element, endTime.element)
                // The duration is taken before awaiting, so it reflects the old pair: 22:00 to
                // 06:00 gives minus 16 hours, and a new start of 23:00 then yields 23:00 minus 16
                // hours, which LocalTime wraps to 07:00, keeping the 8-hour span.
                val selected = updateStart(it).await()
                logger.info("selected time " + selected)
                // A null result keeps the old start, so the end is recomputed to the same value
                // and setTime is still called.
                startTime.element = selected ?: startTime.element
                endTime.element = startTime.element.plusSeconds(duration.seconds)
                viewModel.setTime(startTime.element, endTime.element)
            }
        }

        private fun updateDays(viewModel: CameraSchedulesViewModel, it: Set<DayOfWeek>) {
            viewModel.setDays(it)
        }

        private fun launchEndTimeUpdate(
            scope: CoroutineScope, updateStart: suspend (LocalTime) -> Deferred<LocalTime?>,
            endTime: Ref.ObjectRef<LocalTime>, viewModel: CameraSchedulesViewModel, startTime: Ref.ObjectRef<LocalTime>,
            it: LocalTime
        ) {
            scope.launch {
                // The fallback picker awaits the same updateStart function, but its result
                // replaces only the end, leaving the start and the span unchanged.
                val selectedEnd = updateStart(it).await()
                logger.info("selected end time " + selectedEnd)
                endTime.element = selectedEnd ?: endTime.element
                viewModel.setTime(startTime.element, endTime.element)
            }
        }
    }
}
