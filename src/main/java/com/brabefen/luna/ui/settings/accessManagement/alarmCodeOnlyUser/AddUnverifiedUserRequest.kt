/*
 * Holds the request body for adding an unverified user to a device, serialized by Gson; the
 * annotations rename fields, so deviceId is sent as "deviceID" and deviceOptions as
 * "resourceOptions".
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser

import com.google.gson.annotations.SerializedName

/**
 * Only phone and credentialType are nullable, and the secondary constructor always sets both to
 * null.
 */
data class AddUnverifiedUserRequest(
    @SerializedName("deviceID")
    val deviceId: String,
    @SerializedName("deviceType")
    val deviceType: String,
    @SerializedName("phone")
    val phone: String?,
    @SerializedName("firstName")
    val firstName: String,
    @SerializedName("lastName")
    val lastName: String,
    @SerializedName("resourceOptions")
    val deviceOptions: DeviceOptions,
    @SerializedName("credentialType")
    val credentialType: String?,
) {
    /** An invite with no phone or credential type; role and schedulePayload are not sent. */
    constructor(
        deviceId: String,
        deviceType: String,
        role: String?,
        firstName: String,
        lastName: String,
        deviceOptions: DeviceOptions,
        schedulePayload: Any?,
    ) : this(deviceId, deviceType, null, firstName, lastName, deviceOptions, null)
}
