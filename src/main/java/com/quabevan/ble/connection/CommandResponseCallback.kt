/*
 * Bridges one lock command reply into a suspended caller by converting the response JSON, or the
 * Bluetooth error, into an AuResult through LockConnection.toJsonResult.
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
class CommandResponseCallback(
    private val continuation: CancellableContinuation<AuResult<*>>
) : BrabeFenBluetoothConnection.ResponseCallback {
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        val result = LockConnection.toJsonResult(response, e)

        // Resuming twice throws IllegalStateException, so the library must call onResponse once
        // for each request.
        continuation.resume(result)
    }
}
