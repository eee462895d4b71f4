/*
 * Gson request body naming a test type and the device to test.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class TestAlarmDeviceRequest(
    @SerializedName("type")
    val type: String,
    @SerializedName("testDevice")
    val testDevice: String
)
