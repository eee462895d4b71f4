package com.brabefen.luna.model.xmWifiSetup

import com.brabefen.luna.utils.isChinaApp
import com.google.gson.annotations.SerializedName

/**
 * Gson fills these by serialized name; regionCode may be missing from the response, so it stays
 * nullable.
 */
data class ConfigResponse(
    @SerializedName("key")
    val key: String,
    @SerializedName("secret")
    val secret: String,
    @SerializedName("host")
    val host: String,
    @SerializedName("address")
    val address: String,
    @SerializedName("regionCode")
    val regionCode: Int?
) {
    // Falls back to a flavor-dependent default when no region code was returned.
    val regionCodeOrDefault: Int get() = regionCode ?: if (isChinaApp()) 86 else 65
}
