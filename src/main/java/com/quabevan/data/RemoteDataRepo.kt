/*
 * Forwards requests from the app's data layer to the REST client and returns the results, mostly
 * as AuResult values, adding logging and some extra lookups. Simple calls pass straight through.
 * Device calls, such as firmware, keypads and door position sensors, also mostly pass through.
 * Aggregate calls (houses, house, locks, rawLocks, alarms) fetch a list first, then fetch or
 * enrich each entry. They drop entries that fail instead of failing the whole call. houses and
 * collectLocks fan out in parallel through mapConcurrently, while the locks, rawLocks and alarms
 * loops run one entry after another. The blocking secure-connection methods wrap their suspending
 * counterparts with runBlocking so that non-coroutine callers can use them.
 */
package com.quabevan.data

import com.quabevan.Log
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.PeripheralType
import com.quabevan.base.util.requireDeviceType
import com.quabevan.ble.connection.TimeZoneOffsets
import com.quabevan.ble.connection.synchronizers.FirmwareUpdateInfoResponse
import com.quabevan.ble.connection.synchronizers.KeypadFirmwareUpdateInfoResponse
import com.quabevan.ble.connection.synchronizers.LockResetType
import com.quabevan.ble.supporting.OfflineKey
import com.quabevan.ble2.LockAction
import com.quabevan.model.House
import com.quabevan.model.Keypad
import com.quabevan.model.Lock
import com.quabevan.model.User
import com.quabevan.model.data.AccessTokenResponse
import com.quabevan.model.data.AddLockToHouseParams
import com.quabevan.model.data.LockInfoResponse
import com.quabevan.model.data.capabilities.AllCapabilities
import com.quabevan.network.BrabeFenRESTClient
import com.quabevan.network.AuResult
import com.quabevan.network.getOrNull
import com.quabevan.network.model.AccessTokenParams
import com.quabevan.network.model.InitiateBLECommunicationResponse
import com.quabevan.network.model.SessionKeyResponse
import com.quabevan.network.model.alarm.AlarmHubEntity
import com.quabevan.network.model.doorpositionsensor.DoorPositionSensorEntity
import com.quabevan.network.model.doorpositionsensor.DoorPositionSensorFirmwareUpdateResponse
import com.quabevan.network.model.keypad.AssociateKeypadToLockModel
import com.quabevan.network.model.keypad.KeypadEntity
import com.quabevan.network.model.keypad.KeypadHandshakeKeysResponse
import com.quabevan.network.model.lock.LockEntity
import com.quabevan.network.model.provisoning.AdvertisingLockIdsMatchResponse
import com.quabevan.util.Data
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

/**
 * Holds no state apart from the client, so every call goes to the server and nothing is cached
 * between calls.
 */
internal class RemoteDataRepo(
    private val client: BrabeFenRESTClient
) : Remote {

    companion object {
        /**
         * Used as the log tag by every Log call in this class.
         */
        private val TAG: String = RemoteDataRepo::class.java.simpleName
    }

    /**
     * Blocking bridge over coBeginSecureConnection for callers outside coroutines. The calling
     * thread waits while the request runs on Dispatchers.IO. If that thread is interrupted,
     * runBlocking cancels the request and throws InterruptedException.
     */
    @Throws(InterruptedException::class)
    override fun beginSecureConnection(
        lockID: String,
        mRand1: Int,
        mRand2: Int,
        intent: String?,
    ): ByteArray {
        return runBlocking(Dispatchers.IO) {
            coBeginSecureConnection(lockID, mRand1, mRand2, intent)
        }
    }

    @Throws(InterruptedException::class)
    override fun finalizeSecureConnectionAndWait(
        lockID: String,
        bluetoothResponse: ByteArray,
    ): IntArray {
        // Unlike beginSecureConnection, no dispatcher is given here, so the request runs on the
        // blocked calling thread itself.
        return runBlocking {
            coFinalizeSecureConnectionAndWait(lockID, bluetoothResponse)
        }
    }

    suspend fun putDidWriteLockParameters(
        deviceId: DeviceId,
        paramMap: Map<String, Long>
    ): AuResult<Unit> {
        // The device-type check runs before the request, so a deviceId of another peripheral type
        // never reaches the client through this method.
        requireDeviceType(deviceId, PeripheralType.Lock)
        return client.putDidWriteLockParameters(
            lockId = deviceId.id,
            paramMap = paramMap
        )
    }

    suspend fun putDidUpdateDeviceTime(
        deviceId: DeviceId,
        oldTimestampSecs: Long,
        newTimestampSecs: Long
    ): AuResult<Unit> {
        // Same lock-type check as putDidWriteLockParameters, done before the old and new
        // timestamps are sent.
        requireDeviceType(deviceId, PeripheralType.Lock)
        return client.putDidUpdateLockTime(
            lockId = deviceId.id,
            oldTimestampSecs = oldTimestampSecs,
            newTimestampSecs = newTimestampSecs
        )
    }

    suspend fun getLockFirmwareUpdateInfo(
        lockID: String,
        chipsetAndVersion: Map<String, String>
    ): AuResult<FirmwareUpdateInfoResponse> {
        // This and the other firmware lookups below return the client's AuResult unchanged. They
        // do not switch to Dispatchers.IO, so they run on whichever dispatcher the caller uses.
        return client.getLockFirmwareUpdateInfo(lockID, chipsetAndVersion)
    }

    suspend fun getLockFirmwareBinary(
        lockId: String,
        chipset: String,
        updateVersion: String
    ): AuResult<ResponseBody> {
        return client.getLockFirmwareBinary(lockId, chipset, updateVersion)
    }

    suspend fun getKeypadFirmwareUpdateInfo(
        keypadID: String,
        currentVersion: String
    ): AuResult<KeypadFirmwareUpdateInfoResponse> {
        return client.getKeypadFirmwareUpdateInfo(keypadID, currentVersion)
    }

    suspend fun getKeypadFirmwareBinary(
        keypadId: String,
        currentVersion: String
    ): AuResult<ResponseBody> {
        return client.getKeypadFirmwareBinary(keypadId, currentVersion)
    }

    suspend fun getDoorPositionSensorFirmwareUpdateInfo(
        dpsId: String,
        version: String
    ): AuResult<DoorPositionSensorFirmwareUpdateResponse> {
        return client.getDoorPositionSensorFirmwareUpdateInfo(dpsId, version)
    }

    suspend fun getDoorPositionSensorFirmwareBinary(
        dpsId: String,
        version: String
    ): AuResult<ResponseBody> {
        return client.getDoorPositionSensorFirmwareBinary(dpsId, version)
    }

    override suspend fun getKeypadKeys(
        keypadId: String,
        lockId: String
    ): AuResult<KeypadHandshakeKeysResponse> {
        // Passes through to the client. The keypad and the lock are both identified so that the
        // keys returned belong to that pair.
        return client.getKeypadKeys(keypadId, lockId)
    }

    override suspend fun associateKeypadToLock(
        keypadSerialNumber: String?,
        selectedLockID: String?
    ): AuResult<AssociateKeypadToLockModel> {
        // Both arguments may be null and are forwarded as given, with no check here.
        return client.associateKeypadToLock(keypadSerialNumber, selectedLockID)
    }

    override suspend fun coFinalizeSecureConnectionAndWait(
        lockID: String,
        bluetoothResponse: ByteArray,
    ): IntArray {
        val response = client.finalizeSecureConnectionAndWait(lockID, bluetoothResponse)
        // Packs lRand1, lRand2 and slot into a fixed order, so callers read index 0 and 1 as the
        // two random values and index 2 as the slot. Each value is converted with toInt.
        return intArrayOf(response.lRand1.toInt(), response.lRand2.toInt(), response.slot.toInt())
    }

    override suspend fun coBeginSecureConnection(
        lockID: String,
        mRand1: Int,
        mRand2: Int,
        intent: String?,
    ): ByteArray {
        // The server returns the packet as a hex string, and it is turned into the raw bytes that
        // go back over Bluetooth.
        return Data.hexToBytes(client.beginSecureConnectionAndWait(lockID, mRand1, mRand2, intent).packet)
    }


    @Deprecated(message = "Avoid Constructed Objects in API")
    override suspend fun lock(id: String): AuResult<Lock> {
        return withContext(Dispatchers.IO) {
            // Passes this repository into lockLookup so the lookup can make further calls back
            // through it.
            lockLookup(id, this@RemoteDataRepo)
        }
    }

    override suspend fun user(userId: String): AuResult<User> {
        Log.d(TAG, "Getting user with ID: $userId.")
        return withContext(Dispatchers.IO) {
            client.getUser(userId)
        }
    }

    override suspend fun currentUser(): AuResult<User> {
        Log.d(TAG, "Getting current user.")
        return withContext(Dispatchers.IO) {
            client.getCurrentUser()
        }
    }

    override suspend fun houses(): AuResult<List<House>> {
        Log.d(TAG, "Getting houses for current user.")
        return withContext(Dispatchers.IO) {
            val result = client.getHouses()
            // A failed result is returned as is. This type-checks because a Failure carries no
            // value.
            if (result !is AuResult.Success) {
                Log.e(TAG, "Failed to retrieve houses from server.")
                return@withContext result
            }
            val houses = result.value
            Log.d(TAG, "Successfully retrieved ${houses.count()} houses from server. Gathering more information from server for each house.")
            val updatedHouses = mutableListOf<House>()
            // The list returned by mapConcurrently is discarded. The response is built only from
            // what houseMapper puts into updatedHouses, so a house the mapper does not add is left
            // out. The call waits for every house, so the list is complete before it is returned.
            houses.mapConcurrently(houseMapper(this@RemoteDataRepo, updatedHouses))

            AuResult.Success(updatedHouses)
        }
    }

    override suspend fun house(id: String): AuResult<House> {
        Log.d(TAG, "Getting house with ID: $id from server.")
        return withContext(Dispatchers.IO) {
            val result = client.getHouse(id)
            if (result !is AuResult.Success) {
                Log.e(TAG, "Failed to retrieve house with ID: $id from the server.")
                return@withContext result
            }
            val house = result.value
            Log.d(TAG, "Successfully retrieved $house from server. Gathering more information from server for each lock.")
            // If the house has no lock list, both this enrichment and the user merge below are
            // skipped, and users stay as the server sent them.
            house.locks?.let { locks ->
                val collected = collectLocks(locks)
                // When enrichment is not a success, the house keeps the locks it arrived with
                // instead of failing the call.
                if (collected is AuResult.Success) {
                    Log.d(TAG, "Successfully gathered more information for each lock for $house.")
                    house.locks = collected.value
                }
            }
            // Runs after the lock replacement above so that the merged users come from the
            // enriched locks.
            house.locks?.let { lockList ->
                Log.d(TAG, "Mapping lock user information to house users.")
                house.users = buildUserMap(lockList, house.users)
            }

            AuResult.Success(house)
        }
    }

    @Deprecated(message = "Avoid Constructed Objects in API")
    override suspend fun locks(): AuResult<List<Lock>> {
        // Fetches each lock in turn through lock(). Locks with a null id and locks whose lookup
        // fails are silently dropped. For example, three entities where one has no id and one
        // lookup fails give a Success with a single lock.
        val locks = mutableListOf<Lock>()
        return withContext(Dispatchers.IO) {
            Log.d(TAG, "Retrieving locks from server for current user.")
            val result = client.getLocks()
            if (result !is AuResult.Success) {
                Log.e(TAG, "Failed to retrieve locks from server for current user.")
                return@withContext result
            }
            val lockEntities = result.value
            Log.d(TAG, "Successfully retrieved ${lockEntities.count()} locks from server for current user.")
            lockEntities.mapNotNull { it.id }.forEach {
                val lockResult = lock(it)
                if (lockResult is AuResult.Success) {
                    locks.add(lockResult.value)
                }
            }

            AuResult.Success(locks)
        }
    }

    override suspend fun updateLock(id: String, body: JsonObject): AuResult<Lock> {
        return withContext(Dispatchers.IO) {
            // Passes this repository into updateLockRequest, as lock() does with lockLookup.
            updateLockRequest(id, body, this@RemoteDataRepo)
        }
    }

    override suspend fun updateRawLock(id: String, body: JsonObject): AuResult<LockEntity> {
        // Returns the server entity without wrapping it in a Lock or switching dispatcher.
        return client.updateRawLock(id, body)
    }

    override suspend fun getSessionKey(
        bleResponse: String,
        serialNumber: String,
    ): SessionKeyResponse? {
        // Any failure becomes null, so the error detail is not passed on to the caller.
        return client.getSessionKey(bleResponse, serialNumber).getOrNull()
    }

    internal suspend fun advertisingLockIdsMatch(
        serialNumber: String,
        lockIds: List<String>,
    ): AuResult<AdvertisingLockIdsMatchResponse> {
        return client.advertisingLockIdsMatch(serialNumber, lockIds)
    }

    internal suspend fun addLockToHouse(addLockToHouseParams: AddLockToHouseParams): AuResult<LockInfoResponse> {
        return client.addLockToHouse(addLockToHouseParams)
    }

    internal suspend fun exchangeAccessToken(
        serialNumber: String,
        authKey: String,
    ): AuResult<AccessTokenResponse> {
        return client.exchangeAccessToken(AccessTokenParams(serialNumber, authKey))
    }

    suspend fun updateTimeZone(
        deviceId: String,
        timeZoneId: String,
    ): AuResult<TimeZoneOffsets> {
        // Success needs both a successful HTTP response and a non-null body. Anything else becomes
        // a Failure with a fixed message, so the status code is not kept.
        return withContext(Dispatchers.IO) {
            val response = client.updateTimeZone(deviceId, timeZoneId)
            val body = response.body()
            if (response.isSuccessful && body != null) {
                AuResult.Success(body)
            } else {
                AuResult.Failure(Error("Unable to update timezone"))
            }
        }
    }

    /**
     * Always returns Success, even when every lock is dropped. The content depends on what
     * collectLock adds to collectedLocks.
     */
    internal suspend fun collectLocks(locks: List<Lock>): AuResult<List<Lock>> {
        return withContext(Dispatchers.IO) {
            val collectedLocks = mutableListOf<Lock>()

            locks.mapConcurrently(collectLock(this@RemoteDataRepo, collectedLocks))

            AuResult.Success(collectedLocks)
        }
    }

    // Runs the function for every element concurrently and waits for all results.
    private suspend fun <A, B> Iterable<A>.mapConcurrently(function: suspend (A) -> B): List<B> {
        return coroutineScope {
            // coroutineScope makes the call wait until every child completes, and cancels the
            // others if one throws. awaitAll keeps results in input order.
            map { async { function(it) } }.awaitAll()
        }
    }

    @Deprecated(message = "Avoid Constructed Objects in API")
    override suspend fun keypadsForLock(lock: Lock): List<Keypad> {
        // Never reports an error. A missing association, a missing id and a failed fetch each give
        // an empty list, and only the failure is logged as a warning.
        val keypadAssociation = lock.connectedKeypad
        val id = keypadAssociation?.id

        return if (keypadAssociation == null || id == null) {
            Log.w(TAG, "No keypad available for lock '${lock.id}'")
            listOf()
        } else {
            when (val result = client.getKeypad(id)) {
                is AuResult.Success -> {
                    Log.i(TAG, "keypad found for lock '${lock.id}'")
                    listOf(result.value)
                }
                is AuResult.Failure -> {
                    Log.w(TAG, "Failed to get keypad for lock '${lock.id}'", result.error)
                    listOf()
                }
            }
        }
    }

    /**
     * Unlike the Lock overload, a missing keypad is a Failure, not an empty list. The
     * association's id is itself an object, so its inner id is the one passed to keypad().
     */
    override suspend fun keypadsForLock(lock: LockEntity): AuResult<List<KeypadEntity>> {
        val keypadAssociation = lock.connectedKeypad
        val id = keypadAssociation?.id

        return if (keypadAssociation == null ||
            id == null
        ) {
            AuResult.Failure(Error("No keypad available for lock '${lock.id}'"))
        } else {
            when (val result = this.keypad(id.id)) {
                is AuResult.Success -> {
                    Log.i(TAG, "keypad found for lock '${lock.id}'")
                    AuResult.Success(listOf(result.value))
                }
                is AuResult.Failure -> {
                    Log.w(TAG, "Failed to get keypad for lock '${lock.id}'", result.error)
                    // Replaces the original error with a new message, so the underlying cause only
                    // appears in the log.
                    AuResult.Failure(Error("Failed to get keypad for lock  '${lock.id}'"))
                }
            }
        }
    }

    /**
     * Mirrors keypadsForLock(LockEntity) for door position sensors. The same message is logged and
     * also returned in the Failure.
     */
    override suspend fun dpsForLock(lock: LockEntity): AuResult<List<DoorPositionSensorEntity>> {
        val dpsAssociation = lock.connectedDps
        val id = dpsAssociation?.id

        return if (dpsAssociation == null ||
            id == null
        ) {
            val message = "No door position sensor available for lock '${lock.id}'"
            Log.w(TAG, message)
            AuResult.Failure(Error(message))
        } else {
            when (val result = this.dps(id.id)) {
                is AuResult.Success -> {
                    Log.i(TAG, "door position sensor found for lock '${lock.id}'")
                    AuResult.Success(listOf(result.value))
                }
                is AuResult.Failure -> {
                    val message = "Failed to get door position sensor  for lock '${lock.id}'"
                    Log.w(TAG, message, result.error)
                    AuResult.Failure(Error(message))
                }
            }
        }
    }

    override suspend fun alarms(): AuResult<List<AlarmHubEntity>> {
        val alarms = mutableListOf<AlarmHubEntity>()
        Log.d(TAG, "Retrieving alarm hubs from server for current user.")
        val result = client.getAlarms()
        if (result !is AuResult.Success) {
            // The client's error is replaced with a fixed message, unlike houses, which returns
            // the client's failure unchanged.
            return AuResult.Failure(Error("Failed to retrieve alarm hubs from server for current user."))
        }
        Log.d(TAG, "Successfully retrieved ${result.value.count()} alarm hubs from server for current user.")
        // Fetches each hub one after another with forceFresh false. Hubs that fail to load are
        // left out, so a partial list still counts as Success.
        result.value.forEach { hub ->
            val alarm = alarmHub(hub.alarmId, false)
            if (alarm is AuResult.Success) {
                alarms.add(alarm.value)
            }
        }

        return AuResult.Success(alarms)
    }

    override suspend fun alarmHub(alarmId: String, forceFresh: Boolean): AuResult<AlarmHubEntity> {
        Log.d(TAG, "Retrieving alarm hub from server with ID: $alarmId")
        // A success is rewrapped with the same value. A failure is returned as the client gave it.
        return when (val result = client.getAlarmHub(alarmId)) {
            is AuResult.Success -> {
                Log.d(TAG, "Successfully retrieved ${result.value} from server")
                AuResult.Success(result.value)
            }
            is AuResult.Failure -> {
                Log.e(TAG, "Failed to retrieve alarm hub from server with ID: $alarmId.")
                result
            }
        }
    }

    internal suspend fun postLockEventData(
        lockId: String?,
        eventData: JsonObject,
    ): AuResult<Boolean> {
        // Forwarded on Dispatchers.IO. lockId may be null and is passed on unchecked.
        return withContext(Dispatchers.IO) {
            client.postLockEventData(lockId, eventData)
        }
    }

    internal suspend fun putDidUpdateOfflineKeyAndWait(
        lockId: String?,
        serialNumber: String?,
        key: OfflineKey,
    ): AuResult<Boolean> {
        // Forwarded on Dispatchers.IO with the offline key. Both identifiers may be null.
        return withContext(Dispatchers.IO) {
            client.putDidUpdateOfflineKeyAndWait(lockId, serialNumber, key)
        }
    }


    internal suspend fun factoryResetLock(
        lockID: String,
        resetType: LockResetType,
    ): AuResult<Boolean> {
        val result = client.factoryReset(lockID, resetType)
        // A completed request counts as true only when the message exactly equals "success", with
        // matching case. Any other message, for example "Success", gives Success(false). A failed
        // request becomes a Failure with a fixed message.
        return if (result is AuResult.Success) {
            AuResult.Success(result.value.message == "success")
        } else {
            AuResult.Failure(Error("Error sending factory reset"))
        }
    }

    suspend fun getDeviceCapabilities(
        serialNumber: String,
        hardwareVersion: String = "null",
        firmwareVersion: String = "null",
        model: String = "null"
    ): AuResult<AllCapabilities> {
        return withContext(Dispatchers.IO) {
            client.getDeviceCapabilities(
                serialNumber = serialNumber,
                hardwareVersion = hardwareVersion,
                firmwareVersion = firmwareVersion,
                model = model
            ).run {
                val body = this.body()
                // Same success rule as updateTimeZone: a successful HTTP response with a body,
                // otherwise a Failure with a fixed message.
                if (isSuccessful && body != null) {
                    AuResult.Success(body)
                } else {
                    AuResult.Failure(Error("Unable to retrieve capabilities"))
                }
            }
        }
    }

    override suspend fun initiateBLECommunication(
        serialNumber: String,
        mRand1: Int,
        mRand2: Int,
    ): InitiateBLECommunicationResponse? {
        // Any failure is turned into null, as in getSessionKey.
        return client.initiateBLECommunication(serialNumber, mRand1, mRand2)
            .getOrNull()
    }

    override suspend fun dps(id: String): AuResult<DoorPositionSensorEntity> {
        return client.getDoorPositionSensor(id)
    }

    override suspend fun rawLock(id: String): AuResult<LockEntity> {
        Log.d(TAG, "Retrieving lock from server with ID: $id")
        // Only logs and rewraps. Despite the log text, no rules are mapped here, and the entity is
        // returned exactly as the client gave it.
        return when (val result = client.getRawLock(id)) {
            is AuResult.Success -> {
                Log.d(TAG, "Successfully retrieved ${result.value} from server. Mapping rules to lock users.")
                AuResult.Success(result.value)
            }
            is AuResult.Failure -> {
                Log.e(TAG, "Failed to retrieve lock from server with ID: $id.")
                result
            }
        }
    }

    /**
     * Follows the same pattern as locks() but builds raw entities through rawLock(). A failed list
     * request is reported with a new error message instead of the client's result.
     */
    override suspend fun rawLocks(): AuResult<List<LockEntity>> {
        val locks = mutableListOf<LockEntity>()
        return withContext(Dispatchers.IO) {
            Log.d(TAG, "Retrieving locks from server for current user.")
            val result = client.getLocks()
            if (result !is AuResult.Success) {
                return@withContext AuResult.Failure(Error("Failed to retrieve locks from server for current user."))
            }
            val lockDataList = result.value
            Log.d(TAG, "Successfully retrieved ${lockDataList.count()} locks from server for current user.")
            lockDataList.mapNotNull { it.id }.forEach {
                val lockResult = rawLock(it)
                if (lockResult is AuResult.Success) {
                    locks.add(lockResult.value)
                }
            }

            AuResult.Success(locks)
        }
    }

    override suspend fun keypad(id: String): AuResult<KeypadEntity> {
        return client.getRawKeypad(id)
    }

    /**
     * Merges users by id. House users go in first, then every lock user overwrites the entry with
     * the same id, and later locks overwrite earlier ones. Users without an id are dropped.
     * Because a HashMap is used, the output order is not the input order. For example, house users
     * 1 and 2 plus lock users 1' and 3 give 1', 2 and 3 in some order.
     */
    private fun buildUserMap(locks: List<Lock>, users: List<User>?): List<User> {
        Log.d(TAG, "Creating user map from house users.")
        val userMap = HashMap<String, User>()
        users?.forEach { user ->
            user.id?.let { userMap[it] = user }
        }
        Log.d(TAG, "Replacing house users with lock users.")
        locks.forEach { lock ->
            lock.users?.forEach { user ->
                user.id?.let { userMap[it] = user }
            }
        }
        Log.d(TAG, "Successfully mapped lock users to house users.")
        return userMap.values.toList()
    }

    override suspend fun logLockOperation(lock: Lock, lockAction: LockAction): AuResult<Boolean> {
        Log.d(TAG, "Logging $lockAction for $lock.")
        // Passed straight to the client, with no change of dispatcher.
        return client.logLockOperation(lock, lockAction)
    }
}
