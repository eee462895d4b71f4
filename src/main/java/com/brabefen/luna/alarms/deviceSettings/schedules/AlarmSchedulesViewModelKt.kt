/*
 * Declares top-level values shared in this package: a short, locale-dependent time formatter and
 * the Monday-to-Friday set of days.
 */
@file:JvmName("AlarmSchedulesViewModelKt")

package com.brabefen.luna.alarms.deviceSettings.schedules

import java.time.DayOfWeek
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)

val workingDays = setOf(
    DayOfWeek.MONDAY,
    DayOfWeek.TUESDAY,
    DayOfWeek.WEDNESDAY,
    DayOfWeek.THURSDAY,
    DayOfWeek.FRIDAY,
)
