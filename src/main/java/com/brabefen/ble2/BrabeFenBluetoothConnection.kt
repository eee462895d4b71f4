package com.brabefen.ble2

import com.brabefen.ble2.connection.TransmitChannel
import org.json.JSONObject

/**
 * A Bluetooth link to a device that speaks the lock protocol: each command goes out on one of its
 * channels and the link waits for the message that answers it.
 */
abstract class BrabeFenBluetoothConnection(peripheralId: String) :
    BrabeFenBluetoothManager.GenericBluetoothConnection(peripheralId) {

    /** The link's session security; Admin once [handshake] has succeeded. */
    val encryption = BrabeFenEncryptionV2()

    /**
     * Sends [command] (named [name] in the logs) on [channel] and waits for the message that
     * [watcher] takes as its answer; [alreadyEncrypted] when the bytes are sent as they are (a
     * handshake packet), else the link encrypts them with the session key.
     */
    abstract suspend fun enqueueCommandAndWait(
        name: String,
        command: ByteArray,
        channel: TransmitChannel,
        alreadyEncrypted: Boolean,
        watcher: ResponseWatcher,
    ): JSONObject

    /** Runs the online handshake that makes this link's session Admin. */
    suspend fun handshake() = encryption.handshake(peripheralId, this)
}
