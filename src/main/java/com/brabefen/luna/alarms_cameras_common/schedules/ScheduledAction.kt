/*
 * Models a scheduled action for a house and converts weekday sets to and from two-letter codes.
 * Each action holds one Plan, and each Plan carries the Action objects to run. Plan and Action are
 * sealed hierarchies for kotlinx serialization, where each subclass's SerialName picks it out. The
 * two extension functions turn a plan's recurrence strings into DayOfWeek values and back.
 */
package com.brabefen.luna.alarms_cameras_common.schedules

import androidx.annotation.Keep
import java.time.DayOfWeek
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Suppress("UndocumentedPublicProperty", "UndocumentedPublicClass")
data class ScheduledAction(
    val scheduledActionID: String,
    val houseID: String,
    val plan: Plan,
    val name: String,
) {

    /**
     * Each subclass passes its own serial name as type, so the same string is also readable at
     * runtime.
     */
    @Serializable
    @Keep
    @Suppress("UndocumentedPublicClass", "UndocumentedPublicProperty")
    sealed class Plan(val type: String) {
        /**
         * Runs one action at a single time on each day listed in recurrence.
         */
        @SerialName("SCHEDULED_ACTION_V2_PLAN_RECURRING_MOMENT")
        @Serializable
        @Keep
        data class MomentPlan(
            val time: Int,
            val recurrence: List<String>,
            val action: Action,
        ) : Plan("SCHEDULED_ACTION_V2_PLAN_RECURRING_MOMENT")

        /**
         * Pairs a start action and a stop action, each with its own time, sharing one recurrence
         * list.
         */
        @SerialName("SCHEDULED_ACTION_V2_PLAN_RECURRING_RANGE")
        @Serializable
        @Keep
        data class RangePlan(
            val startTime: Int,
            val stopTime: Int,
            val recurrence: List<String>,
            val startAction: Action,
            val stopAction: Action,
        ) : Plan("SCHEDULED_ACTION_V2_PLAN_RECURRING_RANGE")

        /**
         * Carries no fields, so only the serial name reaches the JSON.
         */
        @SerialName("SCHEDULED_ACTION_V2_PLAN_FOR_DELETE")
        @Serializable
        @Keep
        data object DeletedPlan : Plan("SCHEDULED_ACTION_V2_PLAN_FOR_DELETE")
    }

    /**
     * Camera actions target a set of doorbell IDs and a boolean state, while alarm actions target
     * one alarm and a list of its areas.
     */
    @Serializable
    @Keep
    @Suppress("UndocumentedPublicClass", "UndocumentedPublicProperty")
    sealed class Action(val type: String) {
        @SerialName("COMMAND_DOORBELL_CAMERA_ENABLED_MODE")
        @Serializable
        @Keep
        data class CameraEnabled(
            val doorbellIDs: Set<String>,
            val state: Boolean,
        ) : Action("COMMAND_DOORBELL_CAMERA_ENABLED_MODE")

        @SerialName("COMMAND_DOORBELL_CAMERA_MOTION_ALERTS_ENABLED_MODE")
        @Serializable
        @Keep
        data class CameraMotionAlerts(
            val doorbellIDs: Set<String>,
            val state: Boolean,
        ) : Action("COMMAND_DOORBELL_CAMERA_MOTION_ALERTS_ENABLED_MODE")

        @SerialName("COMMAND_ALARM_AREA_ARM_HOME")
        @Serializable
        @Keep
        data class AlarmArmHome(
            val alarmID: String,
            val areaIDs: List<String>,
        ) : Action("COMMAND_ALARM_AREA_ARM_HOME")

        @SerialName("COMMAND_ALARM_AREA_ARM_AWAY")
        @Serializable
        @Keep
        data class AlarmArmAway(
            val alarmID: String,
            val areaIDs: List<String>,
        ) : Action("COMMAND_ALARM_AREA_ARM_AWAY")

        @SerialName("COMMAND_ALARM_AREA_DISARM")
        @Serializable
        @Keep
        data class AlarmDisarm(
            val alarmID: String,
            val areaIDs: List<String>,
        ) : Action("COMMAND_ALARM_AREA_DISARM")
    }
}

/**
 * Unknown codes are skipped, and duplicates collapse into the set. For example, ["MO", "XX", "MO"]
 * gives {MONDAY}, and an empty list gives an empty set.
 */
fun List<String>.toDaySet(): Set<DayOfWeek> {
    val daysSet = mutableSetOf<DayOfWeek>()
    forEach {
        val day = when (it) {
            "MO" -> DayOfWeek.MONDAY
            "TU" -> DayOfWeek.TUESDAY
            "WE" -> DayOfWeek.WEDNESDAY
            "TH" -> DayOfWeek.THURSDAY
            "FR" -> DayOfWeek.FRIDAY
            "SA" -> DayOfWeek.SATURDAY
            "SU" -> DayOfWeek.SUNDAY
            else -> null
        } ?: return@forEach
        daysSet.add(day)
    }
    return daysSet
}

/**
 * Sorting follows DayOfWeek's enum order, Monday to Sunday, so {SUNDAY, MONDAY} becomes ["MO",
 * "SU"].
 */
fun Set<DayOfWeek>.toRequestList(): List<String> {
    return toSortedSet().toList().filterNotNull().map {
        when (it) {
            DayOfWeek.MONDAY -> "MO"
            DayOfWeek.TUESDAY -> "TU"
            DayOfWeek.WEDNESDAY -> "WE"
            DayOfWeek.THURSDAY -> "TH"
            DayOfWeek.FRIDAY -> "FR"
            DayOfWeek.SATURDAY -> "SA"
            DayOfWeek.SUNDAY -> "SU"
        }
    }
}
