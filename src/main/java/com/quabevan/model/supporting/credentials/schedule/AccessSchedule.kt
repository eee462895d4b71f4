/*
 * Holds when a credential may be used (always, between two instants, or on a repeating pattern),
 * builds it from access-time strings or an iCalendar document, and writes it back as JSON fields
 * or numeric values. The string constructor picks a parse path by type and fills the start, end,
 * rule and weekday fields. addToJsonObject, getAccessTimeString and the companion helpers then
 * read those same fields, so they see whatever the constructor or later setters left there.
 */
package com.quabevan.model.supporting.credentials.schedule

import android.text.TextUtils
import androidx.core.util.Pair
import biweekly.Biweekly
import biweekly.property.RecurrenceRule
import biweekly.util.DayOfWeek
import biweekly.util.Recurrence
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.ISODateTimeFormat

class AccessSchedule : AbstractSchedule {
    override var startDateTime: DateTime? = null
    /**
     * Backing storage for endDateTime; the override reads and writes it with no extra logic.
     */
    private var endDateTimeValue: DateTime? = null

    constructor()

    override var endDateTime: DateTime?
        get() = endDateTimeValue
        set(endDateTime) {
            endDateTimeValue = endDateTime
        }

    override var recurrenceDays: Set<DayOfWeek>? = null

    var type: ScheduleType = ScheduleType.Always

    var recurrenceRule: RecurrenceRule? = null

    /**
     * Always and Unknown return before anything else is set, so both dates, the rule and the days
     * stay null. A Recurring schedule uses the iCalendar text when it is given and falls back to
     * the access-time and RRULE strings only when schedule is null.
     */
    constructor(accessType: String, accessTime: String?, recurrence: String?, schedule: String?) : this() {
        type = ScheduleType.valueOf(accessType)
        if (type == ScheduleType.Always || type == ScheduleType.Unknown) {
            return
        }
        if (type == ScheduleType.Temporary) {
            accessTime?.let { parseAccessTimeString(it) }
        } else if (type == ScheduleType.Recurring) {
            if (schedule != null) {
                // schedule given as an iCalendar document
                val ical4j = Biweekly.parse(schedule).first()
                val events = ical4j.events
                if (events.isNotEmpty()) {
                    val vEvent = events[0]
                    val tzInfo = ical4j.timezoneInfo
                    startDateTime = getDateTime(vEvent.dateStart, tzInfo)
                    endDateTime = getDateTime(vEvent.dateEnd, tzInfo)
                    recurrenceRule = vEvent.recurrenceRule
                }
            } else {
                // schedule given as access time and RRULE strings
                accessTime?.let { parseAccessTimeString(it) }
                // type is already Recurring here, so parseAccessTimeString above took its STARTSEC
                // branch.
                recurrenceRule = Rule.parseRRuleFromString(recurrence)
                recurrenceDays = EnumSet.noneOf(
                    DayOfWeek::class.java
                )
                // The !! requires that recurrence parsed into a rule; a null rule throws
                // NullPointerException.
                val recurrence: Recurrence = recurrenceRule?.value!!
                for (byDay in recurrence.byDay) {
                    // Set.plus returns a new set each time, so a repeated BYDAY weekday appears
                    // once.
                    recurrenceDays = recurrenceDays?.plus(byDay.day)
                }
            }
        }
    }

    /**
     * Produces "DTSTART=<ISO start>;DTEND=<ISO end>", the shape the Temporary branch of
     * parseAccessTimeString reads back.
     */
    private fun createAccessTimeString(startDateTime: DateTime, endDateTime: DateTime): String {
        return String.format(
            FORMAT_ACCESS_TIME,
            TEMPORARY_START,
            ISODateTimeFormat.dateTime().print(startDateTime),
            TEMPORARY_END,
            ISODateTimeFormat.dateTime().print(endDateTime)
        )
    }

    /**
     * Chooses its format from the current type, so type must be assigned before calling; an empty
     * string leaves the dates unchanged.
     */
    private fun parseAccessTimeString(accessTime: String) {
        if (TextUtils.isEmpty(accessTime)) {
            //nothing to parse
        } else if (type == ScheduleType.Recurring) {
            var startIndex = accessTime.indexOf(RECURRING_START, 0, false)
            val endIndex = accessTime.indexOf(';', 0, false)
            if (startIndex > -1) {
                startIndex += RECURRING_START.length
                // For "STARTSEC=3600;ENDSEC=7200": startIndex becomes 9, ';' is at 13, so "3600"
                // gives 01:00 today; the end text starts at 13+1+7=21, so "7200" gives 02:00
                // today.
                var str = accessTime.substring(startIndex, endIndex)
                var seconds = str.toInt()

                //TODO: These date/times only capture the seconds portion of the input and are missing days, months, and years.
                startDateTime = DateTime.now().withTimeAtStartOfDay().plusSeconds(seconds)
                // skip the ';' separator and the end marker
                startIndex = endIndex + 1 + RECURRING_END.length
                // The end marker is skipped by its length only and is never checked, so the value
                // must follow ';ENDSEC=' exactly.
                str = accessTime.substring(startIndex, accessTime.length)
                seconds = str.toInt()
                endDateTime = DateTime.now().withTimeAtStartOfDay().plusSeconds(seconds)
            }
        } else {
            var startIndex = accessTime.indexOf(TEMPORARY_START, 0, false)
            val endIndex = accessTime.indexOf(';', 0, false)

            // access times are parsed as ISO 8601
            val isodtFormatterParser = ISODateTimeFormat.dateTimeParser()

            if (startIndex > -1) {
                startIndex += TEMPORARY_START.length
                // The start value is the text between "DTSTART=" and the first ';'.
                var str = accessTime.substring(startIndex, endIndex)

                startDateTime = isodtFormatterParser.parseDateTime(str)
                // skip the ';' separator and the end marker
                startIndex = endIndex + 1 + TEMPORARY_END.length
                str = accessTime.substring(startIndex, accessTime.length)
                endDateTime = isodtFormatterParser.parseDateTime(str)
            }
        }
    }

    /**
     * accessType is always written. Recurring adds the RFC 5545 text built in the device's default
     * zone, and Temporary adds accessTimes only when both dates are set.
     */
    fun addToJsonObject(jsonObject: JsonObject) {
        jsonObject.add(ACCESS_TYPE, JsonPrimitive(type.value))
        if (type == ScheduleType.Recurring) {
            val rfc5545Schedule = getRFC5545String(DateTimeZone.getDefault())
            jsonObject.add(SCHEDULE, JsonPrimitive(rfc5545Schedule))
        } else if (type == ScheduleType.Temporary) {
            val accessTime: String?
            if (startDateTime == null || endDateTime == null) {
                accessTime = null
            } else {
                accessTime = createAccessTimeString(startDateTime!!, endDateTime!!)
            }
            if (accessTime != null) {
                jsonObject.add(ACCESS_TIMES, JsonPrimitive(accessTime))
            }
        }
    }

    /**
     * Gives the same string addToJsonObject writes for Temporary, or null when either date is
     * missing.
     */
    internal fun getAccessTimeString(): String? {
        return if (startDateTime == null || endDateTime == null) {
            null
        } else {
            createAccessTimeString(startDateTime!!, endDateTime!!)
        }
    }

    override fun toString(): String {
        return "Schedule{" +
                "type=" + type +
                ", startDateTime=" + startDateTime +
                ", endDateTime=" + endDateTime +
                ", recurrenceDays=" + recurrenceDays +
                ", rrule=" + recurrenceRule +
                '}'
    }

    companion object {
        /**
         * The no-argument constructor leaves type as Always with every date and rule null.
         */
        val ALWAYS = AccessSchedule()
        /**
         * Temporary yields epoch seconds for start and end; every other type yields (0, 0). Both
         * dates must be set for Temporary, or !! throws.
         */
        internal fun computeCredentialTimes(schedule: AccessSchedule): Pair<Int?, Int?> {
            return if (schedule.type === ScheduleType.Always) {
                Pair.create(0, 0)
            } else if (schedule.type === ScheduleType.Temporary) {
                // withZone changes only the zone, not the instant, so the millis are already
                // epoch-based; for example, 1500 ms truncates to 1 s before the Int cast.
                val start = TimeUnit.MILLISECONDS.toSeconds(
                    schedule.startDateTime!!
                        .withZone(DateTimeZone.UTC).millis
                )
                    .toInt()
                val end = TimeUnit.MILLISECONDS.toSeconds(
                    schedule.endDateTime!!
                        .withZone(DateTimeZone.UTC).millis
                )
                    .toInt()
                Pair.create(start, end)
            } else {
                Pair.create(0, 0)
            }
        }

        /**
         * Always gives 128 (bit 7), Temporary gives 129 (bit 7 plus bit 0), and every other type
         * gives 0.
         */
        internal fun computeEntryCodeAccessType(schedule: AccessSchedule): Int {
            return if (schedule.type === ScheduleType.Always) {
                1 shl 7
            } else if (schedule.type === ScheduleType.Temporary) {
                (1 shl 7) or 1
            } else {
                0
            }
        }

        const val ACCESS_TYPE = "accessType"
        const val ACCESS_TIMES = "accessTimes"
        const val SCHEDULE = "schedule"
        /**
         * Fills in as marker, value, ';', marker, value.
         */
        const val FORMAT_ACCESS_TIME = "%s%s;%s%s"
        const val TEMPORARY_START = "DTSTART="
        const val TEMPORARY_END = "DTEND="
        const val RECURRING_START = "STARTSEC="
        const val RECURRING_END = "ENDSEC="
    }
}
