package com.quabevan.base.device.communication.model

import androidx.annotation.VisibleForTesting
import java.time.DayOfWeek

@VisibleForTesting
internal fun calculateAccessTypeCode(days: Set<DayOfWeek>): Int {
    // For example, {MONDAY, SUNDAY} maps to days 1 and 0, giving 0b11 = 3. An empty set gives 0.
    return days.map {
        // Convert from DayOfWeek ordinal (0 = monday, 6 = sunday) to the lock's day index (sunday = 0, monday = 1)
        (it.ordinal + 1).mod(7)
    }.fold(0) { acc, dayValue ->
        // Set the proper bit number (0 <= bit < 7), based on the valid day
        acc.or(1.shl(dayValue))
    }
}
