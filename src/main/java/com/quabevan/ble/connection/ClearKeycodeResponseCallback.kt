/*
 * Folds the lock's JSON reply and any Bluetooth error into one AuResult through
 * LockConnection.toJsonResult, then resumes the waiting coroutine with it.
 */
package com.quabevan.ble.connection

import com.quabevan.ble2.BrabeFenBluetoothConnection
import com.quabevan.network.AuResult
import com.august.ble2.exceptions.BluetoothException
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * Resumes the continuation with the lock response converted to an [AuResult].
 */
@Suppress("unused")
class ClearKeycodeResponseCallback(private val continuation: CancellableContinuation<AuResult<*>>) :
    BrabeFenBluetoothConnection.ResponseCallback {
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        val result = LockConnection.toJsonResult(response, e)
        // A continuation can be resumed only once, so onResponse must arrive a single time per
        // request; a second call throws.
        continuation.resume(result)
    }
}
