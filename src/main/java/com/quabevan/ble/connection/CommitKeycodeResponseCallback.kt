/*
 * Waits for the lock's reply to a commit request and passes it to the suspended caller as an
 * AuResult, built from the response and error by LockConnection.toJsonResult.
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
class CommitKeycodeResponseCallback(private val continuation: CancellableContinuation<AuResult<*>>) :
    BrabeFenBluetoothConnection.ResponseCallback {
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        val result = LockConnection.toJsonResult(response, e)
        // One resume per request: a repeated onResponse would throw because the continuation is
        // already resumed.
        continuation.resume(result)
    }

}
