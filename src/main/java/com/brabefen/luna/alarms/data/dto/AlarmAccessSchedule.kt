/*
 * Holds an alarm access schedule as nullable strings. It can be filled by Gson, copied field by
 * field from a stored AlarmAccessScheduleEntity, or parceled between Android components.
 * accessDuration works out a length in milliseconds from the two instants packed into accessTimes.
 * asScheduleRule passes that duration and the other fields on as a RuleResponse. isEmpty is true
 * only when all six fields are null or empty.
 */
package com.brabefen.luna.alarms.data.dto

import android.os.Parcelable
import android.util.Log
import com.brabefen.luna.database.alarm.AlarmAccessScheduleEntity
import com.brabefen.luna.model.schedule.RuleResponse
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import org.joda.time.format.ISODateTimeFormat

@Parcelize
data class AlarmAccessSchedule(
    @SerializedName("accessType")
    val accessType: String?,
    @SerializedName("accessTimes")
    val accessTimes: String?, //Start/End time
    @SerializedName("accessStartTime")
    val accessStartTime: String?,
    @SerializedName("accessEndTime")
    val accessEndTime: String?,
    @SerializedName("schedule")
    val schedule: String?,
    @SerializedName("accessRecurrence")
    val accessRecurrence: String?,
): Parcelable {


    constructor(alarmAccessScheduleEntity: AlarmAccessScheduleEntity) : this(
        accessType = alarmAccessScheduleEntity.accessType,
        accessTimes = alarmAccessScheduleEntity.accessTimes,
        accessStartTime = alarmAccessScheduleEntity.accessStartTime,
        accessEndTime = alarmAccessScheduleEntity.accessEndTime,
        schedule = alarmAccessScheduleEntity.schedule,
        accessRecurrence = alarmAccessScheduleEntity.accessRecurrence
    )

    val accessDuration: Long
        get() {
            // Only a value containing a semicolon is parsed; anything else yields 0.
            if (accessTimes?.contains(";") == true) {
                val isoFormatter = ISODateTimeFormat.dateTimeParser().withZoneUTC()
                val split = accessTimes.split(";")
                // Each time is the text after the last equals sign of the first and last segments,
                // so s=X;e=Y gives start X and end Y. If the first segment has no equals sign,
                // both stay blank.
                val startTime = if (split.first().contains("=")) split.first().split("=").last() else ""
                val endTime = if (split.first().contains("=")) split.last().split("=").last() else ""
                if (startTime.isNotBlank() && endTime.isNotBlank()) {
                    try {
                        // Both times are parsed as ISO instants in UTC, and the result is negative
                        // if the end comes before the start.
                        return isoFormatter.parseDateTime(endTime).millis - isoFormatter.parseDateTime(startTime).millis
                    }catch (e: IllegalArgumentException) {
                        // Unparseable times are logged and fall through to the 0 result.
                        Log.d("AlarmAccessSchedule", "Failed to parse start or end time")
                    }
                }

            }
            return 0
        }

    fun isEmpty(): Boolean {
        return schedule.isNullOrEmpty() &&
                accessRecurrence.isNullOrEmpty() &&
                accessType.isNullOrEmpty() &&
                accessStartTime.isNullOrEmpty() &&
                accessEndTime.isNullOrEmpty() &&
                accessTimes.isNullOrEmpty()
    }

    val asScheduleRule: RuleResponse
        get() {
            // startTimeDate and scopeTarget are always null, and a missing accessType becomes an
            // empty string.
            return RuleResponse(
                startTimeDate = null,
                scheduleType = this.accessType ?: "",
                startTime = this.accessStartTime,
                duration = this.accessDuration,
                nextStartTimes = this.schedule,
                recurrence = this.accessRecurrence,
                scopeTarget = null
            )
        }

    enum class AccessRule(val value: String) {
        ALWAYS("always"),
        TEMPORARY("temporary"),
        RECURRING("recurring")
    }
}
