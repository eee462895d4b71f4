package com.brabefen.ble2

import org.json.JSONObject

/** Tells which message from the lock answers a command that was sent. */
abstract class ResponseWatcher {

    abstract fun isResponse(response: JSONObject): Boolean

    /** The next message the lock sends is the answer. */
    class AnyResponse : ResponseWatcher() {
        override fun isResponse(response: JSONObject): Boolean = true
    }
}
