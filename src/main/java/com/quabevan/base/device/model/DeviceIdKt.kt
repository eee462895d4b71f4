/*
 * Builds a DeviceId from a raw id string and a chosen peripheral type.
 */
@file:JvmName("DeviceIdKt")

package com.quabevan.base.device.model

fun String.toDeviceId(type: PeripheralType) = DeviceId(type, this)
