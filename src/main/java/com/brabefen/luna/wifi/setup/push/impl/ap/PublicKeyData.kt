/*
 * Holds public-key details parsed from JSON by Gson; every field is nullable, so an absent key
 * leaves its property null.
 */
package com.brabefen.luna.wifi.setup.push.impl.ap

import com.brabefen.luna.utils.encrypt.EncryptionAlgorithm
import com.google.gson.annotations.SerializedName

/**
 * Gson accepts either alg or algorithm, and either pubkey or key; if both names of a pair appear,
 * the one read last wins.
 */
data class PublicKeyData(
    @SerializedName(value = "alg", alternate = ["algorithm"])
    val algorithm: EncryptionAlgorithm?,
    @SerializedName(value = "pubkey", alternate = ["key"])
    val key: String?,
    @SerializedName(value = "ssid")
    val ssid: String?,
    @SerializedName(value = "ratchet")
    val ratchet: String?,
    @SerializedName(value = "pubSubChannel")
    val pubSubChannel: String?,
    @SerializedName(value = "expiredAt")
    val expiredAt: Long?
)
