/*
 * Casts a DeviceInfo to a concrete network entity type, returning null on a mismatch. Also reads a
 * time zone, which is null for devices not implementing HasTimeZoneId.
 */
@file:JvmName("DeviceInfoKt")

package com.quabevan.base.device.model

import com.quabevan.network.model.alarm.AlarmHubEntity
import com.quabevan.network.model.doorpositionsensor.DoorPositionSensorEntity
import com.quabevan.network.model.keypad.KeypadEntity
import com.quabevan.network.model.lock.LockEntity
import java.time.ZoneId

fun DeviceInfo.asDoorPositionSensorOrNull() = this as? DoorPositionSensorEntity
/**
 * Internal, unlike the other casts, so it is visible only within this module.
 */
internal fun DeviceInfo.asLockOrNull() = this as? LockEntity
fun DeviceInfo.asKeypadOrNull() = this as? KeypadEntity
fun DeviceInfo.asAlarmHubOrNull() = this as? AlarmHubEntity

val DeviceInfo.timeZoneId: ZoneId?
    get() = (this as? DeviceInfo.HasTimeZoneId)?.timeZoneId
