package com.quabevan.network.model.keypad

import com.quabevan.Log
import com.august.ble2.proto.keypad.KeypadConstants
import com.google.gson.annotations.SerializedName

/**
 * The object the API returns for the initial request for the handshake key(s)
 * during the handshake procedure.
 */
data class KeypadHandshakeKeysResponse(
        @SerializedName("currentHandshakeKey") val clientHandshakeKey: String? = null,
        @SerializedName("_id") val keypadId: String? = null,
        val serialNumber: String? = null,
        @SerializedName("handshakeKey") var lockHandshakeKey: String? = null,
        var keypadParams: List<KeypadParamUpdate>? = null
) {
    /**
     * There's one of these for each parameter.
     */
    class KeypadParamUpdate {
        var index = 0
        var key: String? = null
        /**
         * Stays 0 when the JSON omits the value.
         */
        var value = 0
    }

    /**
     * Returns a map that uses a [KeypadConstants.AkParam] as a key, and the
     * keypad parameter's value as a value. Unrecognized keys are skipped.
     */
    val parameterMap: Map<KeypadConstants.AkParam, Int>
        get() {
            // Built anew on each access, so callers get a fresh map reflecting the current
            // keypadParams.
            val parameters = HashMap<KeypadConstants.AkParam, Int>()
            if (keypadParams == null) return parameters

            // keypadParams is a var, so Kotlin cannot smart-cast it after the null check.
            for (update in keypadParams!!) {
                val key = getParamForKey(update.key)
                if (key == null) {
                    Log.w(TAG, "Keypad parameter is not recognized by this Android app. It will not be updated")
                    continue
                }

                // If two updates resolve to the same parameter, the later one wins.
                parameters[key] = update.value
            }

            return parameters
        }

    private fun getParamForKey(apiKey: String?): KeypadConstants.AkParam? {
        if (apiKey == null) return null
        // Keys must match exactly, case included; anything else maps to null and is skipped.
        return when (apiKey) {
            "50cmSD" -> KeypadConstants.AkParam.IR_50CM_STDDEV
            "50cmAvg" -> KeypadConstants.AkParam.IR_50CM_AVG
            "30cmSD" -> KeypadConstants.AkParam.IR_30CM_STDDEV
            "30cmAvg" -> KeypadConstants.AkParam.IR_30CM_AVG
            "ALSValue" -> KeypadConstants.AkParam.ALS_AVG
            else -> null
        }

    }

    companion object {
        val TAG: String = KeypadHandshakeKeysResponse::class.java.simpleName
    }
}
