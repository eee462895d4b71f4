package com.brabefen.luna.ble2

import android.content.Context
import com.brabefen.ble2.BrabeFenBluetoothAgent
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.ble2.BrabeFenScanResult

/**
 * The app's connections to the devices the Bluetooth manager finds: a lock or an alarm hub gets a
 * [BrabeFenBluetoothAgent] whose handshake takes the cloud steps for its kind, a keypad a
 * [KeypadBluetoothAgent].
 */
class BluetoothAgentFactory(private val context: Context) : BrabeFenBluetoothManager.ConnectionFactory {

    override fun connect(
        peripheralId: String,
        result: BrabeFenScanResult,
        options: BrabeFenBluetoothManager.ConnectionOptions,
    ): BrabeFenBluetoothManager.GenericBluetoothConnection? = when (options.getConnectionOptions) {
        BrabeFenBluetoothManager.GetConnectionOptions.LOCK ->
            BrabeFenBluetoothAgent(context, peripheralId, result.device, LockOnlineHandshakeCallback)
        BrabeFenBluetoothManager.GetConnectionOptions.ALARM_HUB ->
            BrabeFenBluetoothAgent(context, peripheralId, result.device, AlarmOnlineHandshakeCallback)
        BrabeFenBluetoothManager.GetConnectionOptions.KEYPAD -> KeypadBluetoothAgent(context, peripheralId, result.device)
    }
}
