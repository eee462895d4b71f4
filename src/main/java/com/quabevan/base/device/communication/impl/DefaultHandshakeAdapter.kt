/*
 * Carries out the server-backed steps of a BLE secure handshake. Lock devices use a begin and
 * finalize pair of calls. Alarm hubs and door position sensors use a session key call and an
 * initiate call. Each remote call runs on the IO dispatcher through the shared remote repository,
 * and each method first rejects the wrong device type with `require`. `lockHandshakeType` decides
 * locally whether a lock handshake must go online.
 */
package com.quabevan.base.device.communication.impl

import com.quabevan.BrabeFen
import com.quabevan.base.device.communication.connection.ble.BleConnectOptions
import com.quabevan.base.device.communication.connection.ble.IHandshakeAdapter
import com.quabevan.base.device.communication.model.DeviceAuthData
import com.quabevan.base.device.communication.model.HandshakeType
import com.quabevan.base.device.model.AccessLevel
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.PeripheralType
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.Logger
import com.quabevan.data.RemoteDataRepo
import com.quabevan.network.model.InitiateBLECommunicationResponse
import com.quabevan.network.model.SessionKeyResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DefaultHandshakeAdapter : IHandshakeAdapter {

    companion object {
        private val logger : Logger = BrabeFenLogging.getLogger("DefaultHandshakeAdapter")
    }
    /**
     * The repository is read from `BrabeFen` on every call rather than stored in a field.
     */
    private fun getRemoteDataRepo() : RemoteDataRepo {
        return BrabeFen.remoteRepo
    }

    override suspend fun getHandshakeFinalData(deviceId: DeviceId, data: ByteArray): IHandshakeAdapter.HandshakeFinalData {
        require(deviceId.type == PeripheralType.Lock)

        var res : IntArray
        // `withContext` runs its block exactly once, so the compiler accepts `res` as assigned
        // before it is read.
        withContext(Dispatchers.IO) {
            res = getRemoteDataRepo().coFinalizeSecureConnectionAndWait(deviceId.id, data)
        }

        // The repository must return at least three ints, or indexing throws. They are passed in
        // array order to the `HandshakeFinalData` constructor.
        return IHandshakeAdapter.HandshakeFinalData(res[0], res[1], res[2])
    }

    override suspend fun getHandshakeInitialPacket(deviceId: DeviceId, sessionKey: Int, keyId: Int, nonce: String?): ByteArray {
        require(deviceId.type == PeripheralType.Lock)

        var res : ByteArray
        withContext(Dispatchers.IO) {
            res = getRemoteDataRepo().coBeginSecureConnection(deviceId.id, sessionKey, keyId, nonce)
        }

        return res
    }


    override suspend fun getSessionKey(deviceId: DeviceId, keyId: String, nonce: String): SessionKeyResponse {
        require(deviceId.type == PeripheralType.AlarmHub || deviceId.type == PeripheralType.DoorPositionSensor)

        var res : SessionKeyResponse?
        withContext(Dispatchers.IO) {
            res = getRemoteDataRepo().getSessionKey(keyId, nonce)
        }

        // A null response becomes an `IllegalStateException` instead of a nullable return.
        return res ?: error("getSessionKey return null")
    }

    override suspend fun initiateBLECommunication(deviceId: DeviceId, nonce: String, keyId: Int, opCode: Int): InitiateBLECommunicationResponse {
        require(deviceId.type == PeripheralType.AlarmHub || deviceId.type == PeripheralType.DoorPositionSensor)

        var res : InitiateBLECommunicationResponse?
        withContext(Dispatchers.IO) {
            res = getRemoteDataRepo().initiateBLECommunication(nonce, keyId, opCode)
        }

        return res ?: error("initiateBLECommunication return null")
    }

    override fun lockHandshakeType(deviceId: DeviceId, authData: DeviceAuthData?, connectionOptions: BleConnectOptions): HandshakeType {
        // A null `authData` also fails this check, and afterwards `authData` is smart-cast to
        // `LockAuthData`.
        require(authData is DeviceAuthData.LockAuthData)

        // Any one condition forces Online. For example, an owner with a handshake key and a slot,
        // no keys to update, and no Admin preference gets Offline. A null `forceOfflineKeyUpdate`
        // counts as false.
        val isHandshakeOnline = (connectionOptions.forceOfflineKeyUpdate == true ||
                connectionOptions.preferredAccessLevel == AccessLevel.Admin || authData.hasKeysToUpdate ||
                !authData.isOwner || authData.handshakeKey == null || authData.slot == null)

        return if (isHandshakeOnline) {
            HandshakeType.Online
        } else {
            logger.d("lockHandshakeType param: connectionOptions: $connectionOptions, authData: $authData")
            HandshakeType.Offline
        }
    }
}
