package com.brabefen.luna.model.xmWifiSetup

import com.google.gson.annotations.SerializedName

/**
 * The key the Wi-Fi module's credentials are encrypted with (hex; [ratchet] is the IV, hex), the token that binds
 * the module, the token a retry sends back, and when the key expires (epoch milliseconds).
 */
data class XmWifiSetupResponse(
    @SerializedName("key")
    val key: String,
    @SerializedName("ratchet")
    val ratchet: String,
    @SerializedName("bindToken")
    val bindToken: String,
    @SerializedName("retryToken")
    val retryToken: String?,
    @SerializedName("expiredAt")
    val expiredAt: Long
)
