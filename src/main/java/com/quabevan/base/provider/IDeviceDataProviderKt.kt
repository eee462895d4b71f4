/*
 * Adds throwing versions of two OrNull getters of IDeviceDataProvider, and JvmName fixes the Java
 * class that holds them. Each one delegates to its getter and throws DeviceNotFoundException when
 * the result is null.
 */
@file:JvmName("IDeviceDataProviderKt")

package com.quabevan.base.provider

import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.DeviceInfo
import com.quabevan.base.exception.DeviceNotFoundException
import com.quabevan.model.data.capabilities.Capabilities

suspend fun IDeviceDataProvider.getDeviceCapabilities(deviceId: DeviceId): Capabilities = getDeviceCapabilitiesOrNull(deviceId)
        ?: throw DeviceNotFoundException("Can't get device $deviceId capabilities")

suspend fun IDeviceDataProvider.getDeviceInfo(deviceId: DeviceId): DeviceInfo = getDeviceInfoOrNull(deviceId)
        ?: throw DeviceNotFoundException("Device $deviceId not found")
