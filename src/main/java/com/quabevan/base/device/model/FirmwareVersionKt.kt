/*
 * Extension shortcut that parses a string into a FirmwareVersion.
 */
@file:JvmName("FirmwareVersionKt")

package com.quabevan.base.device.model

fun String.toFirmwareVersion() = FirmwareVersion.parse(this)
