package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.LockState
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

/**
 * Notification carrying the lock state, read from the "value" field.
 */
internal data class LockStateNotification(
    @SerializedName("value")
    override val lockState: LockState
) : AbstractDeviceNotification(),
    ILockStateNotification
