/*
 * Converts a weekly recurring schedule between Joda date-times and iCalendar (RFC 5545) text using
 * the biweekly library. Subclasses supply the start, end and recurrence days, and getRFC5545String
 * turns them into one VEvent with a weekly rule, then serializes it as iCalendar 2.0 in the given
 * zone. The companion helpers work the other way: one pulls the RRULE line out of serialized text,
 * and the other turns a parsed start or end property into a DateTime.
 */
package com.quabevan.model.supporting.credentials.schedule

import biweekly.ICalVersion
import biweekly.ICalendar
import biweekly.component.VEvent
import biweekly.io.TimezoneAssignment
import biweekly.io.TimezoneInfo
import biweekly.io.text.ICalWriter
import biweekly.property.DateEnd
import biweekly.property.DateOrDateTimeProperty
import biweekly.property.DateStart
import biweekly.property.RecurrenceRule
import biweekly.util.DayOfWeek
import biweekly.util.Frequency
import biweekly.util.Recurrence
import java.io.StringWriter
import java.util.regex.Pattern
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

abstract class AbstractSchedule {

    abstract var startDateTime: DateTime?
    abstract var endDateTime: DateTime?
    abstract var recurrenceDays: Set<DayOfWeek>?

    companion object {

        val PATTERN_RRULE: Pattern = Pattern.compile("(RRULE:.*)")

        fun extractRRuleFromRFC5545String(rfc5545String: String): String {
            val matcher = PATTERN_RRULE.matcher(rfc5545String)
            var startOffset = -1
            var endOffset = -1
            // Each find overwrites the offsets, so the last RRULE match wins; since '.' stops at a
            // line terminator, a match ends with its line.
            while (matcher.find()) {
                startOffset = matcher.start()
                endOffset = matcher.end()
            }
            // The offsets stay at -1 only when nothing matched, because any match has a start of
            // at least 0 and an end past its start.
            if (startOffset + endOffset < 0) {
                throw RuntimeException("Error - no RRule in the ICal String!")
            }
            return rfc5545String.substring(startOffset, endOffset)
        }

        fun getDateTime(startOrEnd: DateOrDateTimeProperty, timezoneInfo: TimezoneInfo): DateTime {
            var dateTimeZone: DateTimeZone
            // The property's own zone comes first, then the calendar default, and UTC is used when
            // neither is set.
            val timeZone: TimezoneAssignment? = timezoneInfo.getTimezone(startOrEnd)
            val defaultTimezone: TimezoneAssignment? = timezoneInfo.defaultTimezone
            val whichTimeZone: TimezoneAssignment? = if (timeZone != null) timeZone else defaultTimezone

            dateTimeZone = if (whichTimeZone == null) {
                DateTimeZone.UTC
            } else {
                DateTimeZone.forTimeZone(whichTimeZone.timeZone)
            }
            return DateTime(startOrEnd.value, dateTimeZone)
        }
    }

    internal fun getRFC5545String(dateTimeZone: DateTimeZone): String {
        // Construct the event based on our schedule
        val vEvent = VEvent()
        vEvent.dateStart = DateStart(startDateTime?.withZone(dateTimeZone)?.toDate())
        vEvent.dateEnd = DateEnd(endDateTime?.withZone(dateTimeZone)?.toDate())
        // An interval of 1 with byDay means every week on each listed day, so {MONDAY, FRIDAY}
        // gives FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,FR.
        val recurrence: Recurrence = Recurrence.Builder(Frequency.WEEKLY)
                .interval(1)
                .byDay(recurrenceDays)
                .build()

        vEvent.recurrenceRule = RecurrenceRule(recurrence)
        val value: ICalendar = ICalendar()
        value.setProductId("//Sample Vendor//Android//11.8.8.19")
        value.addEvent(vEvent)
        val timezone = dateTimeZone.toTimeZone()
        val id = dateTimeZone.id

        val timezoneAssignment = TimezoneAssignment(timezone, id)
        // Setting the default zone makes the writer express the event dates in this zone.
        value.timezoneInfo.defaultTimezone = timezoneAssignment
        // Any exception while writing gives an empty string instead of propagating.
        val serializedValue = try {
            StringWriter().use { stringWriter ->
                ICalWriter(stringWriter, ICalVersion.V2_0).use { iCalWriter ->
                    iCalWriter.write(value)
                    stringWriter.toString()
                }
            }
        } catch (ioException: Exception) {
            ""
        }

        return serializedValue

    }
}
