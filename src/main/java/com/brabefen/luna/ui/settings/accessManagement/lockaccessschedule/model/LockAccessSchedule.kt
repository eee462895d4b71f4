package com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model

import com.brabefen.luna.model.schedule.Rule
import org.joda.time.DateTimeZone

/**
 * A user's access schedule on a lock: always, one time window (temporary) or a weekly window on
 * some days (recurring). [resolvedTZ] is the zone the schedule's times are shown in.
 */
sealed class LockAccessSchedule {
    object Always : LockAccessSchedule()
    data class Temporary(val rule: Rule, val resolvedTZ: DateTimeZone) : LockAccessSchedule()
    data class Recurring(val rule: Rule, val resolvedTZ: DateTimeZone) : LockAccessSchedule()
}
