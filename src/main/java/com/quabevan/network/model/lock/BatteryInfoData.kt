package com.quabevan.network.model.lock

import com.google.gson.annotations.SerializedName

/**
 * Battery state of a lock.
 */
data class BatteryInfoData(@SerializedName("level") val level: Double?,
                           @SerializedName("warningState") val warningState: String?,
                           @SerializedName("infoUpdatedDate") val infoUpdated: String?,
                           @SerializedName("lastChangeDate") val lastChanged: String?,
                           @SerializedName("lastChangeVoltage") val latestVoltage: Int?)
