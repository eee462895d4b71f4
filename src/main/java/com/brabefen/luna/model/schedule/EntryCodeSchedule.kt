package com.brabefen.luna.model.schedule

import org.joda.time.DateTimeZone
import java.util.TimeZone

/** The schedule of an entry code or other credential: a [rule], or none for always. */
class EntryCodeSchedule @JvmOverloads constructor(val rule: Rule? = null) {

    /** The rule moved to [timeZone] (the lock's), or null for always. */
    fun toRule(timeZone: DateTimeZone): Rule? = rule?.let {
        when (it.type) {
            Rule.Type.RECURRING -> Rule.create(it.startTime, it.endTime, it.recurrenceDays, timeZone)
            Rule.Type.TEMPORARY -> Rule.create(it.startTime, it.endTime, timeZone)
            Rule.Type.ALWAYS -> it
        }.also { moved -> moved.setIdentifier(it.identifier) }
    }

    /** As above, for a zone given as a [TimeZone] (a lock's). */
    fun toRule(timeZone: TimeZone): Rule? = toRule(DateTimeZone.forTimeZone(timeZone))

    override fun toString(): String = "EntryCodeSchedule[$rule]"

    companion object {
        /** Callers that name the argument `schedule`. */
        operator fun invoke(schedule: Rule?): EntryCodeSchedule = EntryCodeSchedule(rule = schedule)
    }
}
