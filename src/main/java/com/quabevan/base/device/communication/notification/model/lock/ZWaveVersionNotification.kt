/*
 * Carries a firmware version string, which Gson reads from the generic JSON key value into
 * firmwareVersion.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

data class ZWaveVersionNotification(
        @SerializedName("value")
        val firmwareVersion: String
) : AbstractDeviceNotification()
