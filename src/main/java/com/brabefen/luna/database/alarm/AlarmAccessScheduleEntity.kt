package com.brabefen.luna.database.alarm

/** The stored access schedule of a user's alarm credentials. */
data class AlarmAccessScheduleEntity(
    val accessType: String?,
    val accessTimes: String?,
    val accessStartTime: String?,
    val accessEndTime: String?,
    val schedule: String?,
    val accessRecurrence: String?,
)
