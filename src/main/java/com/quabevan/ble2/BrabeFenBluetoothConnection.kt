package com.quabevan.ble2

import com.august.ble2.exceptions.BluetoothException
import org.json.JSONObject

/** A BLE link to one lock, on which commands go out and their answers come back as JSON. */
abstract class BrabeFenBluetoothConnection {

    /** The agent that sends this link's commands; null until the link is made. */
    abstract val agent: BrabeFenBluetoothAgent?

    /** This link's session security. */
    val encryption = BrabeFenEncryption()

    /** Receives the answer to one command, or the error that ended it. */
    fun interface ResponseCallback {
        fun onResponse(response: JSONObject?, e: BluetoothException?)
    }
}
