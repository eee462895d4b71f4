package com.quabevan.ble.connection

import com.quabevan.Log
import com.quabevan.ble2.BrabeFenBluetoothConnection
import com.quabevan.error.BrabeFenInternalOperationException
import com.quabevan.network.AuResult
import com.august.ble2.exceptions.BluetoothException
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * Callback method to collect the lock response for setting a keycode schedule
 */
class SetKeycodeScheduleCallback(
    private val continuation: CancellableContinuation<AuResult<*>>
) : BrabeFenBluetoothConnection.ResponseCallback {
    /**
     * Called whenever a response to a message is received or an error occurs
     *
     * @param response The lock response
     * @param e The exception that occurred (null if no exception)
     */
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        // Any error wins over the response and is wrapped with CMD_KEYCODE_SCHEDULE_FAILED. The
        // original exception stays as the cause and its text becomes the message.
        if (e != null) {
            Log.e(LockConnection.TAG, "Error sendSetKeycodeScheduleTwoBytes due to ${e.message}")
            val opException = BrabeFenInternalOperationException(
                BrabeFenInternalOperationException.InternalOperationErrorCode.CMD_KEYCODE_SCHEDULE_FAILED,
                e.toString(),
                e
            )

            continuation.resume(AuResult.Failure(opException))
        } else {
            // This relies on a non-null response whenever the error is null. Otherwise the !!
            // throws and this resume is never reached.
            continuation.resume(AuResult.Success(response!!))
        }
    }
}
