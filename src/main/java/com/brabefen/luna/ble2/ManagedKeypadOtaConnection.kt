package com.brabefen.luna.ble2

import com.august.ble2.exceptions.BluetoothException
import com.brabefen.ble2.BrabeFenBluetoothManager
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The link a keypad of the second update protocol takes its firmware over: a hold of its own on the
 * keypad's shared Bluetooth link, so the transfer does not end when the screen gives up its hold.
 * Kept until [close].
 */
open class ManagedKeypadOtaConnection {

    private var held: Pair<String, BrabeFenBluetoothManager.GetConnectionCallback>? = null

    /** Writes [image] to [chip] of the keypad [peripheralId]: the share sent so far (0..1), then completes. */
    fun install(peripheralId: String, chip: String, image: ByteArray): Observable<Float> =
        Single.create<BrabeFenBluetoothManager.GenericBluetoothConnection> { emitter ->
            close()
            val callback = BrabeFenBluetoothManager.GetConnectionCallback { connection, error ->
                if (connection != null) {
                    emitter.onSuccess(connection)
                } else {
                    emitter.tryOnError(BluetoothException("No Bluetooth link to the keypad: $error"))
                }
            }
            synchronized(this) { held = peripheralId to callback }
            BrabeFenBluetoothManager.getInstance().getConnection(
                peripheralId,
                BrabeFenBluetoothManager.ConnectionOptions(BrabeFenBluetoothManager.GetConnectionOptions.KEYPAD),
                callback,
            )
        }.flatMapObservable { it.installFirmware(chip, image) }

    open fun close() {
        val (peripheralId, callback) = synchronized(this) { held.also { held = null } } ?: return
        BrabeFenBluetoothManager.getInstance().releaseConnection(peripheralId, callback)
    }
}
