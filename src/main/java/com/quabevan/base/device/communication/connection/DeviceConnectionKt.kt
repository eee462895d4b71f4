package com.quabevan.base.device.communication.connection

import android.annotation.SuppressLint

import com.quabevan.base.device.communication.model.ConnectionType

import kotlin.reflect.KClass

@SuppressLint("VisibleForTests")
fun getDeviceConnectionTypeOf(clazz: KClass<out DeviceConnection>): ConnectionType =
    when (clazz) {
        // The base DeviceConnection also maps to BLE. Any other class throws
        // IllegalArgumentException.
        DeviceConnection::class,
        BleConnection::class,
        BleConnectionInternal::class -> ConnectionType.BLE
        else -> throw IllegalArgumentException("Unsupported device connection class: $clazz")
    }
