package com.quabevan.model.supporting

import org.json.JSONObject

/**
 * This class encapsulates the attributes that are contained within an offline key.
 */
class OfflineKey(val userID: String, val key: String, val slot: Int) {
    companion object Factory {
        /**
         * JSON keys are case-sensitive, and getString and getInt throw JSONException when a key is
         * missing.
         */
        fun fromJson(json: JSONObject) = OfflineKey(
                json.getString("UserID"),
                json.getString("key"),
                json.getInt("slot")
        )
    }
}
