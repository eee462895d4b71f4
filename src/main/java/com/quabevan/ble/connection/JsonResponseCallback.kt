/*
 * Suspends until the lock replies and returns the raw JSON unchanged, so failures reach the caller
 * as exceptions rather than as AuResult values.
 */
package com.quabevan.ble.connection

import com.quabevan.ble2.BrabeFenBluetoothConnection
import com.august.ble2.exceptions.BluetoothException
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * [BrabeFenBluetoothConnection.ResponseCallback] that resumes the continuation with the
 * response, or with an [IllegalStateException] on error
 */
class JsonResponseCallback(private val continuation: CancellableContinuation<JSONObject?>) :
    BrabeFenBluetoothConnection.ResponseCallback {
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        // A null response without an error is passed through as null, so the caller must check for
        // it.
        if (e !== null) {
            continuation.resumeWithException(IllegalStateException(e))
        } else {
            continuation.resume(response)
        }
    }
}
