/*
 * Holds the Gson-mapped schedule payloads in three shapes under one sealed parent, so callers can
 * branch over alarm, lock PIN and other schedules with an exhaustive `when`. Every property is
 * nullable, so a JSON key that is absent becomes null instead of failing the parse. AlarmRules
 * also has two readers that pull the start and end values out of its packed accessTimes string.
 */
package com.quabevan.model.data

import com.quabevan.model.credentials.Credential
import com.google.gson.annotations.SerializedName

sealed class RuleScheduleData {

    data class AlarmSchedule(
        @SerializedName("credentialID")
        val credentialId: String?,
        @SerializedName("areaArm")
        val areaArm: List<String>?,
        @SerializedName("areaDisarm")
        val areaDisarm: List<String>?,
        @SerializedName("credentials")
        val credentials: List<AlarmCredential>?,
        @SerializedName("rules")
        val rules: AlarmRules?
    ) {

        data class AlarmRules(
            @SerializedName("accessType")
            val accessType: String?,
            @SerializedName("accessTimes")
            val accessTimes: String?,
            @SerializedName("accessRecurrence")
            val accessRecurrence: String?,
            @SerializedName("schedule")
            val schedule: String?
        ) {

            // accessTimes holds "key=start;key=end"; the value after '=' of the first part is the start time
            fun getAccessStartTime(): String? {
                var accessStartTime: String? = null
                // Without a ';' the string counts as having no range, so null comes back even for
                // a lone "key=value". The `!!` is only reached after the null check.
                if (!accessTimes.isNullOrEmpty() && accessTimes!!.contains(";")) {
                    val startArray = accessTimes.split(";")
                    if (startArray.first().contains("=")) {
                        // For "a=1;b=2" the first part "a=1" gives "1". A leading ';' leaves the
                        // first part empty, with no '=', so the result is null.
                        accessStartTime = startArray.first().split("=").last()
                    }
                }
                return accessStartTime
            }

            // The value after '=' of the last part of accessTimes is the end time
            fun getAccessEndTime(): String? {
                var accessEndTime: String? = null
                if (!accessTimes.isNullOrEmpty() && accessTimes!!.contains(";")) {
                    val endArray = accessTimes.split(";")
                    // For "a=1;b=2" the last part gives "2", and any middle parts are ignored. A
                    // trailing ';' makes the last part empty, so the result is null.
                    if (endArray.last().contains("=")) {
                        accessEndTime = endArray.last().split("=").last()
                    }
                }
                return accessEndTime
            }
        }

        data class AlarmCredential(
            @SerializedName("type")
            val type: String?,
            @SerializedName("pin")
            val pin: String?,
            @SerializedName("keyFobID")
            val keyFobId: String?
        )
    }

    data class LockPinCredentialSchedules(
        @SerializedName("accessType")
        val accessType: String?,
        @SerializedName("startTime")
        val startTime: String?,
        @SerializedName("duration")
        val duration: Long?,
        @SerializedName("type")
        val type: String?,
        @SerializedName("schedule")
        val schedule: String?,
        @SerializedName("recurrence")
        val recurrence: String?,
        @SerializedName("iCalSchedule")
        val iCalSchedule: String?,
        @SerializedName("state")
        val state: Credential.State?
    )

    /**
     * Unlike the lock PIN shape, this shape carries its own id and a time zone name with its start
     * time.
     */
    data class OtherSchedules(
        @SerializedName("id")
        val id: String?,
        @SerializedName("accessType")
        val accessType: String?,
        @SerializedName("startTime")
        val startTime: String?,
        @SerializedName("schedule")
        val schedule: String?,
        @SerializedName("duration")
        val duration: Long?,
        @SerializedName("recurrence")
        val recurrence: String?,
        @SerializedName("eventTimeZoneName")
        val eventTimeZoneName: String?
    )
}
