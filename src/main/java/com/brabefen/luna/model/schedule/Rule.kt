package com.brabefen.luna.model.schedule

import android.util.Log
import biweekly.util.DayOfWeek
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.ISODateTimeFormat
import com.quabevan.model.supporting.credentials.schedule.Rule as DeviceRule

/**
 * An access schedule of a user on a device: always, one time window (temporary), or a weekly
 * window on some days (recurring). Times are kept in UTC; [timezone] is the device's zone.
 */
class Rule private constructor(
    val type: Type,
    startTime: DateTime,
    endTime: DateTime,
    val recurrenceDays: Set<DayOfWeek>,
    val timezone: DateTimeZone
) {

    enum class Type { ALWAYS, TEMPORARY, RECURRING }

    val startTime: DateTime = startTime.withZone(DateTimeZone.UTC)
    val endTime: DateTime = endTime.withZone(DateTimeZone.UTC)

    private var id: String? = null
    val identifier: String? get() = id

    fun setIdentifier(identifier: String?) {
        id = identifier
    }

    /**
     * The start of the next access window: for a recurring rule the next window, on one of its
     * days in [timezone], that has not ended yet; otherwise the start time.
     */
    val accessDate: DateTime
        get() {
            if (type != Type.RECURRING || recurrenceDays.isEmpty()) return startTime
            val now = DateTime.now(timezone)
            val start = startTime.withZone(timezone)
            val length = endTime.millis - startTime.millis
            for (day in -1..7) {
                val candidate = now.plusDays(day).withTime(start.toLocalTime())
                if (WEEK[candidate.dayOfWeek - 1] in recurrenceDays && candidate.millis + length > now.millis) {
                    return candidate.withZone(DateTimeZone.UTC)
                }
            }
            return startTime
        }

    /** True when the rule gives access at this moment: always, inside its window, or inside today's recurring window. */
    fun hasAccessNow(): Boolean {
        val now = DateTime.now(DateTimeZone.UTC)
        return when (type) {
            Type.ALWAYS -> true
            Type.TEMPORARY -> !now.isBefore(startTime) && now.isBefore(endTime)
            Type.RECURRING -> {
                val windowStart = accessDate
                !now.isBefore(windowStart) && now.isBefore(windowStart.plus(endTime.millis - startTime.millis))
            }
        }
    }

    /** The rule as an iCalendar text (event with its weekly recurrence) in [dateTimeZone]. */
    fun getRFC5545String(dateTimeZone: DateTimeZone): String =
        DeviceRule(startTime, endTime).also { it.recurrenceDays = recurrenceDays }
            .getRFC5545String(dateTimeZone)

    override fun toString(): String = "Rule[$type::$identifier $startTime-$endTime $recurrenceDays]"

    companion object {
        private const val TAG = "Rule"

        /** Joda's day numbers 1 (Monday) to 7 (Sunday), in order. */
        private val WEEK = listOf(
            DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY,
            DayOfWeek.FRIDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY
        )

        /** A temporary rule from [start] to [end]. */
        @JvmStatic
        fun create(start: DateTime, end: DateTime, timeZone: DateTimeZone): Rule =
            Rule(Type.TEMPORARY, start, end, emptySet(), timeZone)

        /** A recurring rule: each of [days], from the time of [start] to the time of [end]. */
        @JvmStatic
        fun create(start: DateTime, end: DateTime, days: Set<DayOfWeek?>, timeZone: DateTimeZone): Rule =
            Rule(Type.RECURRING, start, end, days.filterNotNull().toSet(), timeZone)

        /**
         * True when both are null, or both have the same type, times and days (and identifier
         * unless [ignoreIdentifier]).
         */
        @JvmStatic
        fun rulesEqual(first: Rule?, second: Rule?, ignoreIdentifier: Boolean): Boolean {
            if (first == null || second == null) return first == null && second == null
            return first.type == second.type &&
                first.startTime.isEqual(second.startTime) &&
                first.endTime.isEqual(second.endTime) &&
                first.recurrenceDays == second.recurrenceDays &&
                (ignoreIdentifier || first.identifier == second.identifier)
        }

        /**
         * Reads a schedule sent by the server: "always", "temporary" (ISO start plus a duration
         * in milliseconds) or "recurring" (also an RRULE with the days). Returns null when the
         * type is unknown or the times can't be read; [tag] names the caller in the log.
         */
        @JvmStatic
        fun parse(response: RuleResponse, timeZone: DateTimeZone, tag: String): Rule? {
            val type = Type.entries.firstOrNull { it.name.equals(response.scheduleType, true) }
            if (type == Type.ALWAYS) {
                val now = DateTime.now(timeZone)
                return Rule(Type.ALWAYS, now, now, emptySet(), timeZone)
            }
            val start = try {
                response.startTimeDate ?: response.startTime?.let {
                    ISODateTimeFormat.dateTimeParser().withZone(timeZone).parseDateTime(it)
                }
            } catch (e: IllegalArgumentException) {
                null
            }
            if (type == null || start == null) {
                Log.w(TAG, "$tag: can't read schedule ${response.scheduleType}")
                return null
            }
            val end = start.plus(response.duration)
            if (type == Type.TEMPORARY) return create(start, end, timeZone)
            val recurrence = DeviceRule.parseRRuleFromString(response.recurrence)?.value
            val days = recurrence?.byDay?.map { it.day }?.toSet()
            if (days.isNullOrEmpty()) {
                Log.w(TAG, "$tag: no days in recurrence ${response.recurrence}")
                return null
            }
            return create(start, end, days, timeZone)
        }
    }
}
