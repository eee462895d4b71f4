/*
 * Serializable Wi-Fi details; mac, ssid and rssi may each be null.
 */
package com.brabefen.luna.model.remoteDevice

import kotlinx.serialization.Serializable

@Serializable
data class WifiInfo(
    val mac: String?,
    val ssid: String?,
    val rssi: Int?
)
