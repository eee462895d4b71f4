package com.brabefen.luna.ui.settings.accessManagement

import biweekly.util.DayOfWeek
import com.brabefen.luna.model.schedule.Rule
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * The edits of one user's access schedule on a device (a lock or a window system): the kind chosen, and the
 * temporary and recurring rules being edited, against the rule the user has. The kinds the user does not have
 * start from a window beginning at the next full hour: one day long for a temporary schedule, eight hours on
 * every day for a recurring one.
 */
class AccessScheduleEdits(userRule: Rule?, private val zone: DateTimeZone) {

    enum class Kind { ALWAYS, TEMPORARY, RECURRING }

    private val original: Rule? = userRule?.takeIf { it.type == Rule.Type.TEMPORARY || it.type == Rule.Type.RECURRING }
    val originalKind: Kind = kindOf(original)
    var selected: Kind = originalKind
    var temporary: Rule
        private set
    var recurring: Rule
        private set

    init {
        val start = DateTime.now(zone).withMillisOfSecond(0).withSecondOfMinute(0).withMinuteOfHour(0).plusHours(1)
        temporary = original?.takeIf { originalKind == Kind.TEMPORARY } ?: Rule.create(start, start.plusDays(1), zone)
        recurring = original?.takeIf { originalKind == Kind.RECURRING }
            ?: Rule.create(start, start.plusHours(8), DayOfWeek.values().toSet(), zone)
    }

    private fun kindOf(rule: Rule?) = when (rule?.type) {
        Rule.Type.TEMPORARY -> Kind.TEMPORARY
        Rule.Type.RECURRING -> Kind.RECURRING
        else -> Kind.ALWAYS
    }

    /** The rule the user has, or null for always. */
    val originalRule: Rule? get() = original

    /** The rule of the chosen kind, or null for always. */
    fun selectedRule(): Rule? = when (selected) {
        Kind.ALWAYS -> null
        Kind.TEMPORARY -> temporary
        Kind.RECURRING -> recurring
    }

    /** Whether the chosen schedule differs from the one the user has. */
    fun hasChanged(): Boolean = selected != originalKind || !Rule.rulesEqual(selectedRule(), original, true)

    /** A schedule's window must end after it starts. */
    fun isValid(): Boolean = selectedRule()?.let { it.endTime.isAfter(it.startTime) } ?: true

    /** Adds or takes away a day of the recurring schedule; a change that would leave no day is refused (false). */
    fun setDay(day: DayOfWeek, on: Boolean): Boolean {
        val days = if (on) recurring.recurrenceDays + day else recurring.recurrenceDays - day
        if (days.isEmpty()) return false
        recurring = Rule.create(recurring.startTime, recurring.endTime, days, zone)
        return true
    }

    /** Moves the start (or the end) of the [kind]'s window to [value]. */
    fun setTime(kind: Kind, changesStart: Boolean, value: DateTime) {
        when (kind) {
            Kind.TEMPORARY -> temporary = Rule.create(
                if (changesStart) value else temporary.startTime, if (changesStart) temporary.endTime else value, zone
            )
            Kind.RECURRING -> recurring = Rule.create(
                if (changesStart) value else recurring.startTime, if (changesStart) recurring.endTime else value,
                recurring.recurrenceDays, zone
            )
            Kind.ALWAYS -> Unit
        }
    }
}
