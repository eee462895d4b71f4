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
 * Callback method to collect the lock response for setting a keypad key slot
 */
class SetKeypadKeySlotCallback(
    private val continuation: CancellableContinuation<AuResult<*>>
) : BrabeFenBluetoothConnection.ResponseCallback {
    /**
     * Called whenever a response to a message is received or an error occurs
     *
     * @param response The lock response
     * @param e The exception that occurred (null if no exception)
     */
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        // An error takes priority over any response. It is wrapped with CMD_KEYCODE_SET_FAILED,
        // keeping the original exception as cause and its text as message.
        if (e != null) {
            Log.e(LockConnection.TAG, "Error sendSetKeypadKeySlotTwoBytes due to ${e.message}")
            val opException = BrabeFenInternalOperationException(
                BrabeFenInternalOperationException.InternalOperationErrorCode.CMD_KEYCODE_SET_FAILED,
                e.toString(),
                e
            )

            continuation.resume(AuResult.Failure(opException))
        } else {
            // This assumes a null error means a non-null response. If the response is also null,
            // the !! throws before resume is reached.
            continuation.resume(AuResult.Success(response!!))
        }
    }
}
