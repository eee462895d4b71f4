/*
 * Declares the internal contract for remote data access: users, houses, locks, keypads, door
 * position sensors and alarm hubs, lock updates, logging lock operations and the server side of a
 * secure Bluetooth connection to a lock. Most members are suspend functions returning AuResult,
 * which carries either a value or a failure. The secure connection steps come in two forms:
 * blocking ones that declare InterruptedException, and suspend ones with nullable results.
 * Deprecated members return constructed model objects, while the raw variants return network
 * entities.
 */
package com.quabevan.data

import com.quabevan.ble2.LockAction
import com.quabevan.model.House
import com.quabevan.model.Keypad
import com.quabevan.model.Lock
import com.quabevan.model.User
import com.quabevan.network.AuResult
import com.quabevan.network.model.InitiateBLECommunicationResponse
import com.quabevan.network.model.SessionKeyResponse
import com.quabevan.network.model.alarm.AlarmHubEntity
import com.quabevan.network.model.doorpositionsensor.DoorPositionSensorEntity
import com.quabevan.network.model.keypad.AssociateKeypadToLockModel
import com.quabevan.network.model.keypad.KeypadEntity
import com.quabevan.network.model.keypad.KeypadHandshakeKeysResponse
import com.quabevan.network.model.lock.LockEntity
import com.google.gson.JsonObject
import retrofit2.http.Path

internal interface Remote {

    suspend fun currentUser(): AuResult<User>

    suspend fun user(id: String): AuResult<User>

    suspend fun houses(): AuResult<List<House>>

    suspend fun house(id: String): AuResult<House>

    /**
     * Deprecated members still compile but warn at each call site; rawLock and rawLocks return the
     * entity form.
     */
    @Deprecated(message = "Avoid Constructed Objects in API")
    suspend fun lock(id: String): AuResult<Lock>

    suspend fun rawLock(id: String): AuResult<LockEntity>

    suspend fun rawLocks(): AuResult<List<LockEntity>>

    @Deprecated(message = "Avoid Constructed Objects in API")
    suspend fun locks(): AuResult<List<Lock>>

    @Deprecated(message = "Avoid Constructed Objects in API")
    suspend fun keypadsForLock(lock: Lock): List<Keypad>

    /**
     * Declared as blocking and able to throw InterruptedException if the waiting thread is
     * interrupted.
     */
    @Throws(InterruptedException::class)
    fun finalizeSecureConnectionAndWait(lockID: String, bluetoothResponse: ByteArray) : IntArray

    @Throws(InterruptedException::class)
    fun beginSecureConnection(
        lockID: String,
        mRand1: Int,
        mRand2: Int,
        intent: String?
    ): ByteArray

    /**
     * Suspend form of beginSecureConnection; its result is nullable rather than thrown, so callers
     * must handle null.
     */
    suspend fun coBeginSecureConnection(
        lockID: String,
        mRand1: Int,
        mRand2: Int,
        intent: String?
    ): ByteArray?

    suspend fun coFinalizeSecureConnectionAndWait(
        lockID: String,
        bluetoothResponse: ByteArray
    ): IntArray?

    suspend fun initiateBLECommunication(
        serialNumber: String,
        mRand1: Int,
        mRand2: Int
    ): InitiateBLECommunicationResponse?

    suspend fun getSessionKey(bleResponse: String, serialNumber: String): SessionKeyResponse?

    suspend fun alarms(): AuResult<List<AlarmHubEntity>>

    /**
     * Callers that omit forceFresh pass false.
     */
    suspend fun alarmHub(alarmId: String, forceFresh: Boolean = false): AuResult<AlarmHubEntity>

    suspend fun logLockOperation(lock: Lock, lockAction: LockAction): AuResult<Boolean>

    /**
     * Overloads the deprecated keypadsForLock by parameter type: this LockEntity version wraps its
     * list in AuResult, the Lock version returns a plain list.
     */
    suspend fun keypadsForLock(lock: LockEntity): AuResult<List<KeypadEntity>>

    suspend fun keypad(id: String): AuResult<KeypadEntity>

    suspend fun getKeypadKeys(@Path("keypadID") keypadId: String, @Path("lockID") lockId: String) : AuResult<KeypadHandshakeKeysResponse>

    suspend fun dpsForLock(lock: LockEntity): AuResult<List<DoorPositionSensorEntity>>

    suspend fun dps(id: String): AuResult<DoorPositionSensorEntity>

    /**
     * Both arguments are nullable, so implementations must accept a missing serial number or lock
     * ID.
     */
    suspend fun associateKeypadToLock(
        keypadSerialNumber: String?,
        selectedLockID: String?
    ): AuResult<AssociateKeypadToLockModel>

    /**
     * The JsonObject carries the fields to send; this version returns a constructed Lock,
     * updateRawLock the LockEntity.
     */
    suspend fun updateLock(id: String, body: JsonObject): AuResult<Lock>

    suspend fun updateRawLock(id: String, body: JsonObject): AuResult<LockEntity>
}
