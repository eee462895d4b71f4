/*
 * Wraps MacAddress.parse for strings: empty input throws in toMacAddress and gives null in
 * toMacAddressOrNull, while blank input still reaches parse and fails its length check.
 */
@file:JvmName("MacAddressKt")

package com.quabevan.base.device.model

fun macAddress(mac: String) = mac.toMacAddress()

fun String.toMacAddress(): MacAddress {
    require(this.isNotEmpty()) { "Can't convert empty string to MacAddress" }
    return MacAddress.parse(this)
}

fun String.toMacAddressOrNull(): MacAddress? {
    return if (this.isNotEmpty()) MacAddress.parse(this) else null
}
