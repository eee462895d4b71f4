package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

/**
 * Couples the error result with the action
 */
data class IntErrorNotification (val error: Int, @SerializedName("header.command") val action: String?, @SerializedName("header.index") val index: Int?): AbstractDeviceNotification()
