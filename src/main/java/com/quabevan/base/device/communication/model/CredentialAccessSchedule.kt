package com.quabevan.base.device.communication.model

import com.quabevan.base.util.Stringable
import java.time.DayOfWeek
import java.time.Instant

/** The schedule when the credential can be used. */
public sealed class CredentialAccessSchedule(
    internal val accessTypeCode: Int,
    internal val startTimeValue: Int,
    internal val endTimeValue: Int,
) : Stringable {

    /** Can be used all the time. */
    public data object Always : CredentialAccessSchedule(accessTypeCode = 128, startTimeValue = 0, endTimeValue = 0)

    /** Can be used at specified times on specified days of the week. */
    public data class Recurring(public val days: Set<DayOfWeek>, val startSecondOfDay: Int, val endSecondOfDay: Int) :
        CredentialAccessSchedule(
            accessTypeCode = calculateAccessTypeCode(days),
            startTimeValue = startSecondOfDay,
            endTimeValue = endSecondOfDay,
        )

    /** Can be used between the two times. */
    public data class Temporary(public val start: Instant, public val end: Instant) : CredentialAccessSchedule(
        accessTypeCode = 129,
        startTimeValue = start.epochSecond.toInt(),
        endTimeValue = end.epochSecond.toInt(),
    )
}
