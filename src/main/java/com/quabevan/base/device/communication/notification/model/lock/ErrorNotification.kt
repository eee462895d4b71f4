/*
 * Reports a device error with an optional status, command and index; Gson reads the last two from
 * literal keys named header.command and header.index, not from a nested header object.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.ErrorStatus
import com.quabevan.base.device.communication.model.HasErrorStatus
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

data class ErrorNotification(
    override val error: ErrorStatus?,
    @SerializedName("header.command") val action: String?,
    @SerializedName("header.index") val index: Int?
) : AbstractDeviceNotification(), HasErrorStatus
