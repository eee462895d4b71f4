/*
 * Holds an external module's serial number, read from the JSON key serial, together with an
 * integer serial type.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

internal data class ExtModuleSerialNumberNotification(
    val serialType: Int,
    @SerializedName("serial") val serialNumber: String
) : AbstractDeviceNotification()
