package com.quabevan.ble2

import com.august.ble2.exceptions.BluetoothException
import org.json.JSONObject

/** A BLE link to one lock, on which commands go out and their answers come back as JSON. */
abstract class BrabeFenBluetoothConnection {

    /** Receives the answer to one command, or the error that ended it. */
    fun interface ResponseCallback {
        fun onResponse(response: JSONObject?, e: BluetoothException?)
    }
}
