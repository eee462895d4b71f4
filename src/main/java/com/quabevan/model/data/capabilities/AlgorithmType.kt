/*
 * Names encryption algorithms, mapped from strings either by Gson or by fromString.
 */
package com.quabevan.model.data.capabilities

import com.google.gson.annotations.SerializedName

enum class AlgorithmType {
    NONE,

    @SerializedName("aes-256-cbc")
    AES_256_CBC;

    companion object {
        /**
         * The match is case-sensitive, so any other string, such as "AES-256-CBC", yields NONE.
         */
        fun fromString(value: String): AlgorithmType {
            return when (value) {
                "aes-256-cbc" -> AES_256_CBC
                else -> NONE
            }
        }
    }
}
