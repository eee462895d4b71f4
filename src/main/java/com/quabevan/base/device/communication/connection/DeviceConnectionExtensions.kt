/*
 * Maps an interface class to its ConnectionType by exact class match. Implementation classes such
 * as BleConnectionImpl::class therefore fall to the branch that throws IllegalArgumentException.
 */
package com.quabevan.base.device.communication.connection

import android.annotation.SuppressLint

import com.quabevan.base.device.communication.model.ConnectionType

import kotlin.reflect.KClass

@SuppressLint("VisibleForTests")
fun KClass<out DeviceConnection>.getDeviceConnectionTypeOf(): ConnectionType =
    when (this) {
        DeviceConnection::class,
        BleConnection::class,
        BleConnectionInternal::class -> ConnectionType.BLE
        else -> throw IllegalArgumentException("Unsupported device connection class: $this")
    }
