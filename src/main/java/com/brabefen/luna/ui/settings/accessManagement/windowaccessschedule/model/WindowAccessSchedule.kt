package com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model

import com.brabefen.luna.model.schedule.Rule
import org.joda.time.DateTimeZone

/**
 * A user's access schedule on a window actuator system: always, one time window (temporary) or a
 * weekly window on some days (recurring). [resolvedTZ] is the zone the schedule's times are shown in.
 */
sealed class WindowAccessSchedule {
    object Always : WindowAccessSchedule()

    data class Temporary(val rule: Rule, val resolvedTZ: DateTimeZone) : WindowAccessSchedule()

    data class Recurring(val rule: Rule, val resolvedTZ: DateTimeZone) : WindowAccessSchedule()
}
