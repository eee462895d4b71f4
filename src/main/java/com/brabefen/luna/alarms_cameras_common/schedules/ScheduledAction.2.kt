package com.brabefen.luna.alarms_cameras_common.schedules

import java.time.DayOfWeek

/**
 * Two-letter codes MO to SU map to days. Other strings are skipped and repeats collapse, so an
 * empty or unknown-only list gives an empty set.
 */
fun List<String>.toDaySet(): Set<DayOfWeek> {
    val daysSet = mutableSetOf<DayOfWeek>()
    forEach {
        val day = when (it) {
            "MO" -> DayOfWeek.MONDAY
            "TU" -> DayOfWeek.TUESDAY
            "WE" -> DayOfWeek.WEDNESDAY
            "TH" -> DayOfWeek.THURSDAY
            "FR" -> DayOfWeek.FRIDAY
            "SA" -> DayOfWeek.SATURDAY
            "SU" -> DayOfWeek.SUNDAY
            else -> null
        } ?: return@forEach
        daysSet.add(day)
    }
    return daysSet
}

fun Set<DayOfWeek>.toRequestList(): List<String> {
    // Sorts in enum order, Monday first, so {SUNDAY, MONDAY} gives ["MO", "SU"].
    return toSortedSet().toList().filterNotNull().map {
        when (it) {
            DayOfWeek.MONDAY -> "MO"
            DayOfWeek.TUESDAY -> "TU"
            DayOfWeek.WEDNESDAY -> "WE"
            DayOfWeek.THURSDAY -> "TH"
            DayOfWeek.FRIDAY -> "FR"
            DayOfWeek.SATURDAY -> "SA"
            DayOfWeek.SUNDAY -> "SU"
        }
    }
}
