/*
 * Describes a credential access schedule: either a one-off window between two instants, or a
 * recurring window driven by an iCalendar recurrence rule. It also converts schedules to and from
 * external data. Rules come from the public constructors and create factories, or from
 * fromCredentialSchedules and fromOtherSchedule, which fill an empty Rule through its setters from
 * RuleScheduleData records. Both of those factories use parseRRuleFromString and build
 * recurrenceDays from the rule's BYDAY entries. toBody goes the other way, producing a JSON body
 * whose recurring part requires originalTimeZone to be set.
 */
package com.quabevan.model.supporting.credentials.schedule

import biweekly.Biweekly
import biweekly.ICalVersion
import biweekly.ICalendar
import biweekly.component.VEvent
import biweekly.io.ParseContext
import biweekly.io.TimezoneInfo
import biweekly.io.scribe.property.ICalPropertyScribe
import biweekly.io.scribe.property.RecurrenceRuleScribe
import biweekly.parameter.ICalParameters
import biweekly.property.RecurrenceRule
import biweekly.property.ValuedProperty
import biweekly.util.DayOfWeek
import biweekly.util.Frequency
import biweekly.util.Recurrence

import com.quabevan.model.credentials.Credential
import com.quabevan.model.data.RuleScheduleData
import com.google.gson.JsonObject

import java.util.HashSet

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

class Rule : AbstractSchedule, Comparable<Rule> {
     /**
      * Zone the schedule was defined in; toBody returns null for a recurring rule while this is
      * null.
      */
     var originalTimeZone: DateTimeZone? = null
     var id: String? = null
     var credentialAccessType: CredentialAccessType? = null
     var recurrenceRule: RecurrenceRule? = null
     override var startDateTime: DateTime? = null
     override var endDateTime: DateTime? = null
     var type: ScheduleType? = null
     var state: Credential.State? = null
     /**
      * Set only by the recurring constructor; it stays null for rules built any other way.
      */
     private var accessIterator: DateTimeAccessIterable? = null
     /**
      * Weekday set filled by the two parsing factories from the recurrence rule's BYDAY entries;
      * it stays null when no rule was parsed.
      */
     override var recurrenceDays: Set<DayOfWeek>? = null


    /**
     * Creates an empty rule. The setters must be used to actually
     * configure the object to describe a schedule.
     */
    constructor() {}

    /**
     * Start and end are written as ISO-8601 in UTC, so 09:00 in a UTC+2 zone is sent as 07:00Z.
     * Non-recurring types return only the three base properties. A recurring rule also adds
     * recurrence and schedule, but returns null instead when originalTimeZone or the generated
     * schedule string is null.
     */
    fun toBody(userName: String): JsonObject? {
        val jsonObject: JsonObject? = JsonObject()
        val fmt: DateTimeFormatter = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC)
        jsonObject!!.addProperty("startTime", fmt.print(startDateTime))
        jsonObject.addProperty("endTime", fmt.print(endDateTime))
        jsonObject.addProperty("Name", userName)
        if (type == ScheduleType.Recurring) {
            if (originalTimeZone != null) {
                val scheduleString: String? = getRFC5545String(originalTimeZone!!)
                if (scheduleString != null) {
                    jsonObject.addProperty("recurrence", extractRRuleFromRFC5545String(scheduleString))
                    jsonObject.addProperty("schedule", scheduleString)
                    return jsonObject
                } else {
                    return null
                }
            } else {
                return null
            }
        }
        return jsonObject
    }

    override fun toString(): String {
        return "Rule[" + type + "::" + id + "]"
    }

    override fun compareTo(other: Rule): Int {
        return 0
    }

    /**
     * Public constructor for Recurring Rule
     * @param startDateTime{DateTime}
     * @param endDateTime{DateTime}
     * @param recurrenceRule{RecurrenceRule} derived using Builder class
     * */
    constructor(
        startDateTime: DateTime,
        endDateTime: DateTime,
        recurrenceRule: RecurrenceRule,
        lockTimezone: DateTimeZone,
        identifier: String? = null,
        state: Credential.State? = null
    ) {
        this.type = ScheduleType.Recurring
        this.recurrenceRule = recurrenceRule
        originalTimeZone = lockTimezone
        // Only the stored copies are moved to UTC; the access iterator below still receives the
        // caller's start in its original zone.
        this.startDateTime = startDateTime.withZone(DateTimeZone.UTC)
        this.endDateTime = endDateTime.withZone(DateTimeZone.UTC)
        this.id = identifier
        this.state = state
        // The iteration is seeded one day before the start and evaluated in the lock's zone.
        accessIterator = DateTimeAccessIterable(startDateTime.minusDays(1), recurrenceRule, lockTimezone)
    }

    /**
     * Public constructor for Temporary Rule/Singular RRule.
     * @param start
     * @param end
     */
    constructor(start: DateTime, end: DateTime, identifier: String? = null) {
        // Times keep the zone they were given; no timezone, recurrence rule or access iterator is
        // set for this kind.
        type = ScheduleType.Temporary
        startDateTime = start
        endDateTime = end
        this.id = identifier
    }

    companion object {
        /**
         * Static Method to create UnRecurring Rule.
         * @param start{DateTime} Start Date Time
         * @param end{DateTime} End Date Time
         * @return {Rule}
         */
        fun create(start: DateTime, end: DateTime): Rule {
            return Rule(start, end)
        }

        /**
         * Static Method to create Recurring Rule.
         * @param startTime{DateTime}
         * @param endTime{DateTime}
         * @param daysSelected{Set<DayOfWeek>}
         * @return {Rule}
         */
        fun create(
            startTime: DateTime,
            endTime: DateTime,
            daysSelected: Set<DayOfWeek?>,
            lockTimeZone: DateTimeZone
        ): Rule {
            // Builds a rule that repeats every week with no end, on the chosen days; for example
            // {MONDAY, FRIDAY} means each Monday and Friday.
            val rruleBuilder: Recurrence = Recurrence.Builder(Frequency.WEEKLY)
                .byDay(daysSelected)
                .interval(1).build()
            val recurrenceRule = RecurrenceRule(rruleBuilder)
            return Rule(startTime, endTime, recurrenceRule, lockTimeZone)
        }

        /**
         * Recurring data prefers the iCalendar text and otherwise falls back to the plain schedule
         * string plus a separate recurrence string. Temporary data uses a start instant and a
         * millisecond duration. Any other accessType sets only state, type and
         * credentialAccessType.
         */
        internal fun fromCredentialSchedules(ruleData: RuleScheduleData.LockPinCredentialSchedules): Rule {
            val rule = Rule()
            if (ruleData.accessType == "recurring") {
                if (ruleData.iCalSchedule != null) {
                    // Only the first calendar and its first event are read; with no events the
                    // times, rule and zone stay null.
                    val calendar: ICalendar = Biweekly.parse(ruleData.iCalSchedule).first()
                    val events: List<VEvent> = calendar.getEvents()
                    if (events.isNotEmpty()) {
                        val event: VEvent = events[0]
                        val timeZoneInfo: TimezoneInfo = calendar.getTimezoneInfo()
                        rule.startDateTime = getDateTime(
                            event.dateStart,
                            timeZoneInfo
                        )
                        rule.endDateTime = getDateTime(
                            event.getDateEnd(),
                            timeZoneInfo
                        )
                        rule.recurrenceRule = event.recurrenceRule
                        // The zone is the timezone assigned to the event's start, converted from
                        // java.util.TimeZone to a Joda zone; it is null when none is assigned.
                        rule.originalTimeZone = timeZoneInfo.getTimezone(
                            event.dateStart
                        )?.getTimeZone()?.let { DateTimeZone.forTimeZone(it) }
                    }
                } else {
                    val scheduleStr = ruleData.schedule
                    if (scheduleStr != null && scheduleStr.length > 0) {
                        // Offsets are seconds from today's midnight in the default zone, so
                        // STARTSEC=3600 gives today at 01:00.
                        var startIndex: Int = scheduleStr.indexOf("STARTSEC=")
                        val endIndex: Int = scheduleStr.indexOf(';')
                        if (startIndex > -1) {
                            rule.startDateTime =
                                DateTime.now().withTimeAtStartOfDay().plusSeconds(
                                    scheduleStr.substring(startIndex + 9, endIndex)
                                        .toInt()
                                )
                        }
                        // The end number is read from 8 characters past the first semicolon up to
                        // the end of the string.
                        rule.endDateTime = DateTime.now().withTimeAtStartOfDay().plusSeconds(
                            scheduleStr.substring(
                                endIndex + 8,
                                scheduleStr.length
                            ).toInt()
                        )
                    }
                    // A null recurrence string yields the weekly-Monday default, so recurrenceDays
                    // then becomes {MONDAY}.
                    rule.recurrenceRule = parseRRuleFromString(ruleData.recurrence)

                }
                val recurrenceRule: ValuedProperty<*>? = rule.recurrenceRule
                if (recurrenceRule != null) {
                    rule.recurrenceDays = HashSet()
                    // Repeated days collapse in the set, and a rule without BYDAY leaves an empty
                    // set.
                    for (day in (recurrenceRule.value as Recurrence).byDay) {
                        (rule.recurrenceDays as HashSet<DayOfWeek>).add(day.day)
                    }
                }


            } else if (ruleData.accessType == "temporary") {
                // Joda's plus(long) adds milliseconds, so a duration of 3600000 ends one hour
                // after the start; with no start, the end is null too.
                rule.startDateTime =
                    if (ruleData.startTime != null) DateTime(ruleData.startTime) else null
                rule.endDateTime =
                    if (ruleData.duration != null && rule.startDateTime != null) rule.startDateTime!!.plus(
                        ruleData.duration!!.toLong()
                    ) else null
            }
            if(ruleData.state != null) {
                rule.state = ruleData.state!!
            }

            // Matching is case-insensitive and unrecognised text maps to Unknown; a null
            // accessType leaves type null.
            ruleData.accessType?.let {
                rule.type = ScheduleType.valueOf(it)
            }

            rule.credentialAccessType = CredentialAccessType.translate(ruleData.type)
            return rule
        }

        /**
         * Unlike the credential path, a missing recurrence leaves the rule and the weekday set
         * null instead of applying the Monday default.
         */
        internal fun fromOtherSchedule(ruleData: RuleScheduleData.OtherSchedules): Rule {
            val rule = Rule()
            rule.startDateTime = if (ruleData.startTime != null) DateTime(ruleData.startTime) else null
            rule.endDateTime = (
                    if (ruleData.duration != null && rule.startDateTime != null)
                    rule.startDateTime!!.plus(ruleData.duration!!.toLong()) else null)

            // DateTimeZone.forID throws for a zone ID it does not recognise.
            rule.originalTimeZone = if (ruleData.eventTimeZoneName != null)
                DateTimeZone.forID(ruleData.eventTimeZoneName) else null

            rule.recurrenceRule = if (ruleData.recurrence != null) parseRRuleFromString(ruleData.recurrence) else null
            val recurrenceRule: ValuedProperty<*>? = rule.recurrenceRule
            if (recurrenceRule != null) {
                rule.recurrenceDays = HashSet()
                for (day in (recurrenceRule.value as Recurrence).byDay) {
                    (rule.recurrenceDays as HashSet<DayOfWeek>).add(day.day)
                }
            }

            // With no accessType the type is inferred: any recurrence string, even one that fails
            // to parse, makes the rule Recurring.
            if (ruleData.accessType.isNullOrEmpty()) {
                rule.type =
                    if (ruleData.recurrence != null) ScheduleType.Recurring else ScheduleType.Temporary
            } else {
                rule.type = ScheduleType.valueOf(ruleData.accessType!!.toString())
            }

            return rule
        }

        /**
         * A null input gives a default weekly rule on Monday. Everything up to and including
         * RRULE: is dropped, so RRULE:FREQ=DAILY becomes FREQ=DAILY before parsing.
         */
        fun parseRRuleFromString(recurrenceRuleString: String?): RecurrenceRule? {
            if (recurrenceRuleString == null) return RecurrenceRule(
                Recurrence.Builder(Frequency.WEEKLY).byDay(DayOfWeek.MONDAY).build()
            )
            var rruleStr: String = recurrenceRuleString
            val rruleIndex: Int = rruleStr.indexOf("RRULE:")
            if (rruleIndex >= 0) {
                rruleStr = rruleStr.substring(rruleIndex + 6)
            }
            val scribe: ICalPropertyScribe<RecurrenceRule> = RecurrenceRuleScribe()
            var recurrenceRule: RecurrenceRule? = null
            try {
                // Each parse gets its own context, fixed to iCalendar 2.0.
                recurrenceRule =
                    scribe.parseText(rruleStr, null, ICalParameters(), ParseContext().apply {
                        setVersion(ICalVersion.V2_0)
                    })
            } catch (ignored: Exception) {
                // An unparseable rule string yields null.
            }
            return recurrenceRule
        }
    }
}
