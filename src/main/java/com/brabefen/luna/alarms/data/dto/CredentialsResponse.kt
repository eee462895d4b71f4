package com.brabefen.luna.alarms.data.dto

import android.os.Parcelable
import com.brabefen.luna.database.alarm.AlarmUserCredentialsEntity
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.model.AlarmAccessLevel
import com.google.gson.annotations.SerializedName
import java.time.ZonedDateTime
import kotlinx.parcelize.Parcelize
import org.joda.time.DateTimeZone

/**
 * Credentials of one user on one alarm. Empty areaArm and areaDisarm lists mean access to every
 * area.
 */
@Parcelize
data class CredentialsResponse(
    @SerializedName("userID") val userId: String,
    @SerializedName("alarmID") val alarmId: String,
    @SerializedName("credentialID") val credentialId: String,
    @SerializedName("credentials") val credentials: List<Credentials>?,
    @SerializedName("areaDisarm") val areaDisarm: List<String>, // a list of Area's Id
    @SerializedName("areaArm") val areaArm: List<String>, // a list of Area's Id
    @SerializedName("roles") val roles: List<String>,
    @SerializedName("rules") val rules: AlarmAccessSchedule?
    ) : Parcelable {
        fun alarmScheduleRule(): Rule? {
            // No rules, or empty rules, yield no schedule, so canAccessSecurityAreasNow then
            // returns false unless access is always.
            if (rules == null || rules.isEmpty()) return null

            // The device's java.time zone is carried over to Joda by its ID, because Rule.parse
            // takes a Joda DateTimeZone.
            val timezoneId = ZonedDateTime.now().zone.id
            val zone = DateTimeZone.forID(timezoneId)
            return Rule.parse(rules.asScheduleRule, zone, "AlarmRule")
        }

        /** if the user has always access or not */
        fun hasAlwaysAccess(): Boolean {
            // Null rules fall to else, so a user without rules never counts as having always
            // access.
            return when (rules?.accessType) {
                AlarmAccessSchedule.AccessRule.ALWAYS.value -> true
                else -> false
            }
        }

        /** if the user has recurring access or not */
        fun hasRecurringAccess(): Boolean {
            return when (rules?.accessType) {
                AlarmAccessSchedule.AccessRule.RECURRING.value -> true
                else -> false
            }
        }

        /** if the user has temporary access or not */
        fun hasTemporaryAccess(): Boolean {
            return when (rules?.accessType) {
                AlarmAccessSchedule.AccessRule.TEMPORARY.value -> true
                else -> false
            }
        }

        /**
         * checks if the user has access to all security areas or not
         * for the user to have access to all areas both areaArm and
         * areaDisarm need to be empty
         */
        fun hasAccessToAllSecurityAreas(): Boolean {
            return areaArm.isEmpty() && areaDisarm.isEmpty()
        }

        /**
         * This method checks if the current user has always access or an access rule
         * that is active now, evaluated in the device's current time zone
         */
        fun canAccessSecurityAreasNow(): Boolean{
            // Always access returns before any rule is parsed.
            if (hasAlwaysAccess()) return true
            val rule = alarmScheduleRule() ?: return false
            return rule.hasAccessNow()
        }

        /** if this is a guest user or not */
        fun isGuest(): Boolean {
            // guest users have the guest role and are not owners
            return roles.contains(AlarmAccessLevel.GUEST.value) && !roles.contains(AlarmAccessLevel.OWNER.value)
        }

        /** if this person is a superuser or not */
        val isSuperuser: Boolean
            // The owner role alone is enough, even if the guest role is also present.
            get() = roles.contains(AlarmAccessLevel.OWNER.value)

        /**
         * Entity data never carries credentials. Rules are always built as a non-null schedule
         * from the stored columns, so alarmScheduleRule relies on the isEmpty check.
         */
        constructor(data: AlarmUserCredentialsEntity):
                this(
                    userId = data.userId,
                    alarmId = data.alarmId,
                    credentialId = data.credentialsId,
                    credentials = null,
                    areaDisarm = data.areaDisarm,
                    areaArm = data.areaArm,
                    roles = data.roles,
                    rules = AlarmAccessSchedule(
                        accessType = data.accessType,
                        accessTimes = data.accessTimes,
                        accessStartTime = data.accessStartTime,
                        accessEndTime = data.accessEndTime,
                        schedule = data.schedule,
                        accessRecurrence = data.accessRecurrence
                    )
                )

        companion object {
            // With no areas this counts as access to all areas. With no rules and no roles it is
            // never a guest or superuser and has no access now.
            fun default(): CredentialsResponse {
                return CredentialsResponse("", "", "", emptyList(), emptyList(), emptyList(), emptyList(), null)
            }
        }
}
