/*
 * Converts a single lock reply into an AuResult through LockConnection.toJsonResult and hands it
 * to the coroutine waiting on this callback.
 */
package com.quabevan.ble.connection

import com.quabevan.ble2.BrabeFenBluetoothConnection
import com.quabevan.network.AuResult
import com.august.ble2.exceptions.BluetoothException
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * ResponseCallback for parsing and returning a JSON response
 *
 * @param continuation Continuation callback
 */
class ParsedResponseCallback(
    private val continuation: CancellableContinuation<AuResult<*>>
) : BrabeFenBluetoothConnection.ResponseCallback {
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        val result = LockConnection.toJsonResult(response, e)
        // The continuation accepts only one resume, so a repeated onResponse for the same request
        // would throw.
        continuation.resume(result)
    }
}
