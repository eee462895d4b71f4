/*
 * Returns the raw JSON from the lock to a suspended caller. A Bluetooth error is turned into a
 * thrown exception rather than a result value.
 */
package com.quabevan.ble.connection

import com.quabevan.ble2.BrabeFenBluetoothConnection
import com.august.ble2.exceptions.BluetoothException
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * ResponseCallback for returning a JSON response
 *
 * @param continuation Continuation callback
 */
class DoorAndLockStateResponseCallback(
    private val continuation: CancellableContinuation<JSONObject?>
) : BrabeFenBluetoothConnection.ResponseCallback {
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        // The awaiting coroutine throws an IllegalStateException whose cause is the
        // BluetoothException. With no error, a null response resumes with null.
        if (e !== null) {
            continuation.resumeWithException(IllegalStateException(e))
        } else {
            continuation.resume(response)
        }
    }
}
