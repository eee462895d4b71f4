/*
 * Wraps two Bluetooth tasks for an alarm hub: holding a pooled connection from
 * BrabeFenBluetoothManager, and reading a device's serial number over a one-off GATT link.
 * openBleConnection registers this object as the manager's callback. onGetConnectionFinished
 * stores the agent and emits the outcome into the replayed flow that openBleConnection returned.
 * sendNetworkCredentials works only after a successful connection has stored the agent, and
 * closeBleConnection releases it. getSerialNumberFromBleDevice never touches the agent; it steps
 * from connect to service discovery to characteristic read inside its own GATT callback.
 */
package com.brabefen.luna.alarms

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.ble2.BrabeFenBluetoothAgent
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.august.ble2.exceptions.BluetoothException
import com.august.ble2.proto.BluetoothUUIDs
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.slf4j.LoggerFactory

@StabilityInferred(parameters = 0)
class AlarmBleManager(
    private val connectionId: String,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : BrabeFenBluetoothManager.GetConnectionCallback {
    private var bluetoothAgent: BrabeFenBluetoothAgent? = null
    /**
     * The callback that reports the connection is not suspending, so its emits are launched here;
     * the SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())

    /**
     * Keeps the last outcome, so a collector of openBleConnection's flow sees it even when the
     * connection callback fired before it started collecting (as it does at once with Bluetooth off).
     */
    private var connectionState = MutableSharedFlow<Boolean>(replay = 1)

    /**
     * Derived only from whether onGetConnectionFinished has stored an agent; nothing here checks
     * the link itself.
     */
    private val isConnected: Boolean
        get() = bluetoothAgent != null

    @SuppressLint("MissingPermission")
    fun openBleConnection(): Flow<Boolean> {
        // An agent already held short-circuits to a one-value flow without asking the manager
        // again.
        if (isConnected) {
            return flowOf(true)
        }
        // Drops a replayed result from an earlier attempt, so a new collector waits for this
        // attempt's outcome instead of seeing an old false at once.
        connectionState.resetReplayCache()

        // The result arrives later through onGetConnectionFinished, which may run before this
        // method returns; the replay cache covers that case.
        BrabeFenBluetoothManager.getInstance().getConnection(
            connectionId,
            BrabeFenBluetoothManager.ConnectionOptions(
                BrabeFenBluetoothManager.GetConnectionOptions.ALARM_HUB,
            ),
            this
        )
        // A shared flow never completes, so callers that need one answer should take the first
        // value.
        return connectionState
    }

    fun closeBleConnection() {
        if (isConnected) {
            // Passes the same callback instance that was registered in getConnection.
            BrabeFenBluetoothManager.getInstance().releaseConnection(connectionId, this, 0)
            BrabeFenBluetoothManager.getInstance().cancelScan()
        } else {
            logger.info("Ble connection for $connectionId is null")
        }
    }

    @SuppressLint("MissingPermission")
    @Throws(InterruptedException::class)
    suspend fun sendNetworkCredentials(ssid: String, password: String): String =
        suspendCancellableCoroutine { cont ->
            if (isConnected) {
                // Runs synchronously, so the continuation is resumed before the suspend point
                // returns.
                try {
                    val packet =
                        bluetoothAgent?.createWifiSetupCommandPackets(ssid, password)

                    val responseString =
                        packet?.getJSONObject("payload")?.getString("error")

                    // Both "COMM_SUCCESS" and the literal "(null)" count as success and yield
                    // "COMM_SUCCESS"; any other non-null text, such as an error code, becomes the
                    // exception message; a null means no packet or no error field.
                    if (responseString == "COMM_SUCCESS" || responseString == "(null)") {
                        cont.resumeWith(Result.success("COMM_SUCCESS"))
                    } else if (responseString != null) {
                        cont.resumeWith(Result.failure(Exception(responseString)))
                    } else {
                        cont.resumeWith(Result.failure(Exception("Failed to create wifi setup command packet")))
                    }
                } catch (e: BluetoothException) {
                    // Only BluetoothException is turned into a failed result; other exceptions are
                    // not caught here.
                    cont.resumeWith(Result.failure(e))
                }

            } else {
                // Reached when no agent is stored, that is, before openBleConnection has
                // succeeded.
                cont.resumeWith(
                    Result.failure(
                        Exception("No bluetooth connection available, call openBleConnection() first.")
                    )
                )
            }
        }

    @SuppressLint("MissingPermission")
    suspend fun getSerialNumberFromBleDevice(device: BluetoothDevice, context: Context): String =
        suspendCancellableCoroutine { cont ->
            val bluetoothGattCallback = object : BluetoothGattCallback() {

                @SuppressLint("MissingPermission")
                override fun onConnectionStateChange(
                    gatt: BluetoothGatt?,
                    status: Int,
                    newState: Int
                ) {
                    // Only the connected state triggers discovery; other state changes are
                    // ignored.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt?.let {
                            it.discoverServices()
                        } ?: cont.resumeWithException(Exception("Unable to discoverServices of null BluetoothGatt"))
                    }
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                    if (gatt != null) {
                        val bluetoothService = gatt.getService(BluetoothUUIDs.DEVICE_INFORMATION_SERVICE)
                        if (bluetoothService != null) {
                            readSerialNumber(gatt, bluetoothService)
                        } else {
                            cont.resumeWithException(Exception("BluetoothGattService not initialized"))
                        }
                    } else {
                        cont.resumeWithException(Exception("BluetoothGattService not initialized"))
                    }
                }

                @SuppressLint("MissingPermission")
                private fun readSerialNumber(gatt: BluetoothGatt, service: BluetoothGattService) {
                    val characteristic: BluetoothGattCharacteristic? =
                        service.getCharacteristic(BluetoothUUIDs.SERIAL_NUMBER_CHARACTERISTIC)
                    if (characteristic != null) {
                        gatt.readCharacteristic(characteristic)
                    } else {
                        cont.resumeWithException(Exception("BluetoothGattCharacteristic not found"))
                    }
                }

                @SuppressLint("MissingPermission")
                override fun onCharacteristicRead(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    value: ByteArray,
                    status: Int,
                ) {
                    // Takes the string from the characteristic object starting at byte 0, and
                    // disconnects before resuming so the link is not held after the read.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        val data = characteristic.getStringValue(0)
                        gatt.disconnect()
                        cont.resume(data)
                    } else {
                        cont.resumeWithException(Exception("Failed to read characteristics: $status"))
                    }
                }
            }
            // autoConnect is true, so the link is made once the device becomes available; LE
            // transport on the 1M PHY.
            device.connectGatt(
                context,
                true,
                bluetoothGattCallback,
                BluetoothDevice.TRANSPORT_LE,
                BluetoothDevice.PHY_LE_1M_MASK
            )
        }

    override fun onGetConnectionFinished(
        bluetoothConnection: BrabeFenBluetoothManager.GenericBluetoothConnection?,
        error: BrabeFenBluetoothManager.GetConnectionError?,
    ) {
        // Success needs both a connection and no error; the cast assumes the manager returns an
        // agent for this request.
        if (bluetoothConnection != null && error == null) {
            bluetoothAgent = bluetoothConnection as BrabeFenBluetoothAgent
            // With a replay of one, emit does not suspend, and the value stays cached for late
            // collectors.
            scope.launch {
                connectionState.emit(true)
            }
            return
        }

        scope.launch {
            connectionState.emit(false)
        }
        // A failure clears the agent, so isConnected turns false.
        bluetoothAgent = null
    }

    /**
     * Returns the id the manager uses to pair this callback with its connection.
     */
    override fun onGetConnectionId(): String {
        return connectionId
    }

    companion object {
        private val logger = LoggerFactory.getLogger(AlarmBleManager::class.java.simpleName)
    }
}
