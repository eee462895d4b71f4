/*
 * Turns the callback-based BLE connection lookup into a suspended result. On success the agent is
 * stored on the given LockConnection before the waiting coroutine resumes.
 */
package com.quabevan.ble.connection

import com.quabevan.Log
import com.quabevan.ble2.BrabeFenBluetoothAgent
import com.quabevan.ble2.BrabeFenBluetoothManager
import com.quabevan.network.AuResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class AgentConnectionCallback(
    private val continuation: CancellableContinuation<AuResult<BrabeFenBluetoothAgent>>,
    private val connection: LockConnection
) : BrabeFenBluetoothManager.GetConnectionCallback {
    override fun onGetConnectionFinished(
        c: BrabeFenBluetoothManager.GenericBluetoothConnection?,
        e: BrabeFenBluetoothManager.GetConnectionError?
    ) {
        // An error takes priority even if a connection was also passed, and the enum name becomes
        // the Failure message.
        if (e != null) {
            Log.e("LockConnection", "Failed to get ble connection")
            Log.e("LockConnection", e.name)
            continuation.resume(AuResult.Failure(Exception(e.name)))
        } else {
            Log.d("LockConnection", "Successfully got ble connection")
            // This cast throws if c is null or is not a BrabeFenBluetoothAgent.
            connection.bleAgent = c as BrabeFenBluetoothAgent
            continuation.resume(AuResult.Success(c))
        }
    }
}
