package com.brabefen.luna.ui.settings.scheduledLockUnLock.extension

import biweekly.util.DayOfWeek
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledActionData
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledLockUnLockAction
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledOperationBleType
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledOperationBluetoothResult.ScheduledOperationBluetooth
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledOperationDto
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.UiScheduledOperation
import com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel.ScheduledActionDto
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

private val WEEK = listOf(
    DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
    DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY,
)

/** The schedule a screen starts from when none is saved: every day at 8:00. */
fun getDefaultUiScheduledOperation(): UiScheduledOperation =
    UiScheduledOperation(timeSeconds = 8 * 60 * 60, recurrence = WEEK.toSortedAbbreviationList())

/** The days in the week's order (Sunday first), by their abbreviations. */
fun List<DayOfWeek>.toSortedAbbreviationList(): List<String> = sortedBy { WEEK.indexOf(it) }.map { it.abbr }

fun UiScheduledOperation.setTimeAsLocalTime(localTime: LocalTime): UiScheduledOperation =
    copy(timeSeconds = localTime.millisOfDay / 1000)

fun secondsToLocalTime(seconds: Int): LocalTime = LocalTime.fromMillisOfDay(seconds * 1000L)

/** The schedule's time of day as the phone's locale writes a short time. */
fun UiScheduledOperation.getFormattedScheduleTime(): String =
    DateTimeFormat.shortTime().print(secondsToLocalTime(timeSeconds))

fun UiScheduledOperation.toScheduledOperationDto(actionType: ScheduledActionDto): ScheduledOperationDto =
    ScheduledOperationDto(actionType, timeSeconds / 60, recurrence)

fun ScheduledOperationDto.toScheduledActionData(): ScheduledActionData =
    ScheduledActionData(timeMinutes.toLong(), recurrence)

fun ScheduledOperationDto.toUiScheduledOperation(): UiScheduledOperation =
    UiScheduledOperation(timeMinutes * 60, recurrence)

fun ScheduledLockUnLockAction.toUiScheduledOperation(): UiScheduledOperation =
    UiScheduledOperation(data.timeMinutes.toInt() * 60, data.recurrence, scheduleId)

/** The lock's schedule as the app keeps it; a lock holds only lock-at-a-time schedules. */
fun ScheduledOperationBluetooth.toScheduledOperationDto(): ScheduledOperationDto =
    ScheduledOperationDto(ScheduledActionDto.ScheduledLock, timeMinutes, recurrence)

/**
 * The schedule written to the lock: [bleType] LOCK sets it, NONE_DELETE removes the lock's
 * schedule. The lock holds one schedule, so [operation] (its slot) is always 0.
 */
@Suppress("UNUSED_PARAMETER")
fun toScheduledOperationBluetooth(
    scheduledOperationDto: ScheduledOperationDto,
    operation: Byte,
    bleType: ScheduledOperationBleType,
): ScheduledOperationBluetooth =
    ScheduledOperationBluetooth(bleType, scheduledOperationDto.timeMinutes, scheduledOperationDto.recurrence)
