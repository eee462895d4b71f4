/*
 * Turns a server credentials response into one Room row per alarm and user. The area and role id
 * lists pass through AlarmConverters as JSON text, and the access rule fields are copied out of
 * the optional rules object into their own nullable columns.
 */
package com.brabefen.luna.database.alarm

import androidx.room.Entity
import androidx.room.TypeConverters
import com.brabefen.luna.alarms.data.dto.CredentialsResponse

/** The stored credentials of one user on one alarm, with their access schedule. */
@Entity(tableName = "alarm_user_credentials", primaryKeys = ["alarmId", "userId"])
@TypeConverters(AlarmConverters::class)
data class AlarmUserCredentialsEntity(
    val userId: String,
    val alarmId: String,
    val credentialsId: String,
    val areaDisarm: List<String>,
    val areaArm: List<String>,
    val roles: List<String>,
    val accessType: String?,
    val accessTimes: String?,
    val accessStartTime: String?,
    val accessEndTime: String?,
    val schedule: String?,
    val accessRecurrence: String?,
) {
    /**
     * When the response has no rules, all six access fields are stored as null and the row is
     * still saved with its ids and lists; for example, rules = null gives accessType = null and
     * schedule = null.
     */
    constructor(credentials: CredentialsResponse) : this(
        userId = credentials.userId,
        alarmId = credentials.alarmId,
        credentialsId = credentials.credentialId,
        areaDisarm = credentials.areaDisarm,
        areaArm = credentials.areaArm,
        roles = credentials.roles,
        accessType = credentials.rules?.accessType,
        accessTimes = credentials.rules?.accessTimes,
        accessStartTime = credentials.rules?.accessStartTime,
        accessEndTime = credentials.rules?.accessEndTime,
        schedule = credentials.rules?.schedule,
        accessRecurrence = credentials.rules?.accessRecurrence,
    )
}
