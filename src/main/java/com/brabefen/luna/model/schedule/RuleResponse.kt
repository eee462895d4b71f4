package com.brabefen.luna.model.schedule

import org.joda.time.DateTime

/**
 * A schedule as the server describes it: its type ("always", "temporary", "recurring"), ISO
 * start, duration in milliseconds, next start times and RRULE recurrence. Read by Rule.parse.
 */
data class RuleResponse(
    val startTimeDate: DateTime?,
    val scheduleType: String,
    val startTime: String?,
    val duration: Long,
    val nextStartTimes: String?,
    val recurrence: String?,
    val scopeTarget: String?
)
