/*
 * Wraps a door state read by Gson from the JSON key value and exposes it through
 * IDoorStateNotification.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.DoorState
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

data class DoorStateNotification(
    @SerializedName("value") override val doorState: DoorState,
) : AbstractDeviceNotification(), IDoorStateNotification
