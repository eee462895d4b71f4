package com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model

import com.brabefen.luna.model.schedule.Rule
import org.joda.time.DateTimeZone

/**
 * A user's access schedule on an alarm: always, one time window (temporary) or a weekly window on some days
 * (recurring), shown in [resolvedTimeZone] (the hub's zone; the device's own for always).
 */
sealed class AlarmAccessSchedule {
    abstract val resolvedTimeZone: DateTimeZone

    object Always : AlarmAccessSchedule() {
        override val resolvedTimeZone: DateTimeZone get() = DateTimeZone.getDefault()
    }

    data class Temporary(val rule: Rule, override val resolvedTimeZone: DateTimeZone) : AlarmAccessSchedule()
    data class Recurring(val rule: Rule, override val resolvedTimeZone: DateTimeZone) : AlarmAccessSchedule()
}
