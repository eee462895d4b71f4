package com.brabefen.luna.model.credential.schedule

import com.brabefen.luna.model.schedule.EntryCodeSchedule

/**
 * The access schedule of one user's credential slot on a lock, as a schedule job carries it: the
 * schedule the slot has now (the new one travels with the job).
 */
data class ScheduleCredential(
    val userId: String?,
    val lockId: String,
    val slot: Int,
    val pin: String?,
    val schedule: EntryCodeSchedule?
)
