/*
 * Extension getters read the timestamp and source JSON that AbstractDeviceNotification keeps
 * internal. Each getter casts its receiver, so the receiver must extend
 * AbstractDeviceNotification.
 */
@file:JvmName("DeviceNotificationKt")

package com.quabevan.base.device.communication.notification.core

@get:JvmName("getNotificationTimestamp")
val DeviceNotification.notificationTimestamp: Long
    get() = (this as AbstractDeviceNotification).notificationTimestamp

@get:JvmName("getSourceJson")
val DeviceNotification.sourceJson: Any
    get() = (this as AbstractDeviceNotification).sourceJson
