/*
 * Wraps the firmware versions a lock reports; Gson maps the JSON key unityLockFWVersions onto
 * firmwareVersions as a single UnityHostLockVersions object.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.UnityHostLockVersions
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

data class UnityHostLockVersionsNotification(
        @SerializedName("unityLockFWVersions")
        val firmwareVersions: UnityHostLockVersions
) : AbstractDeviceNotification()
