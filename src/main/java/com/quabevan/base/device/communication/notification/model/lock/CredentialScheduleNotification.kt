/*
 * Holds a credential access schedule reported by the device; Gson maps the JSON keys slot,
 * credentialType, type, start and end onto the fields, and only slot is public, the rest being
 * read through scheduleEquals, which ignores slot and credentialType.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.CredentialAccessSchedule
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

data class CredentialScheduleNotification(
    @SerializedName("slot") val slot: Int,
    @SerializedName("credentialType") private val credentialType: Int,
    @SerializedName("type") private val accessType: Int,
    @SerializedName("start") private val startTime: Int,
    @SerializedName("end") private val endTime: Int
) : AbstractDeviceNotification() {

    // True when the given schedule has the same values as this notification.
    internal fun scheduleEquals(schedule: CredentialAccessSchedule) =
        schedule.accessTypeCode == accessType
                && schedule.startTimeValue == startTime
                && schedule.endTimeValue == endTime

    /**
     * Shows only the slot, leaving the schedule values out of the text.
     */
    override fun toString(): String {
        return "CredentialScheduleNotification(slot=$slot)"
    }
}
