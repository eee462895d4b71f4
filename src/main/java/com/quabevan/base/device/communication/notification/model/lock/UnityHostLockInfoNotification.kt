/*
 * Wraps a lock's host information in a notification; Gson reads the UnityHostLockInfo object from
 * the JSON key unityHostInfo into the info property.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.UnityHostLockInfo
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

data class UnityHostLockInfoNotification(
        @SerializedName("unityHostInfo")
        val info: UnityHostLockInfo
) : AbstractDeviceNotification()
