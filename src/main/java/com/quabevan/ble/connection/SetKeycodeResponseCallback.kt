/*
 * Passes the lock's reply to a set-keycode request back to the suspended caller as an AuResult,
 * combining the response and the error through LockConnection.toJsonResult.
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
class SetKeycodeResponseCallback(private val continuation: CancellableContinuation<AuResult<*>>) :
    BrabeFenBluetoothConnection.ResponseCallback {
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        val result = LockConnection.toJsonResult(response, e)
        // This must run only once per request, because a continuation that has already been
        // resumed throws on a second resume.
        continuation.resume(result)
    }
}
