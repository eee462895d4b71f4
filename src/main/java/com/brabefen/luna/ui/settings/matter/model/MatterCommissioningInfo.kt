package com.brabefen.luna.ui.settings.matter.model

import com.google.gson.annotations.SerializedName

/** What the user types into a Matter app to add the lock: its manual pairing code (empty until the cloud gave it). */
data class MatterCommissioningInfo(
    val pairingCode: String = "",
)

/** The cloud's answer for a lock's Matter commissioning. */
data class MatterCommissioningInfoResponse(
    @SerializedName("manualPairingCode") val manualPairingCode: String? = null,
)

fun MatterCommissioningInfoResponse.toMatterCommissioningInfo() = MatterCommissioningInfo(pairingCode = manualPairingCode.orEmpty())
