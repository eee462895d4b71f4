/*
 * Turns the device library's cloud calls into suspend functions over [BrabeFenRESTApi]. Most calls
 * go through result, which needs a non-null body, or answered, which looks only at the status;
 * both turn a non-2xx answer into a Failure wrapping the response, turn other exceptions into a
 * Failure, and rethrow coroutine cancellation. The private map then converts a successful body
 * into app models and passes failures through. A few calls return the raw Response or throw, which
 * leaves status and error handling to the caller.
 */
package com.quabevan.network

import com.brabefen.luna.doorpositionsensors.model.AssociateDoorPositionSensorWithDeviceRequest
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorResponse
import com.quabevan.ble.connection.TimeZoneOffsets
import com.quabevan.ble.connection.synchronizers.FirmwareUpdateInfoResponse
import com.quabevan.ble.connection.synchronizers.KeypadFirmwareUpdateInfoResponse
import com.quabevan.ble.connection.synchronizers.LockResetType
import com.quabevan.ble.supporting.OfflineKey
import com.quabevan.ble2.LockAction
import com.quabevan.model.CreateHouseResponse
import com.quabevan.model.House
import com.quabevan.model.Keypad
import com.quabevan.model.Lock
import com.quabevan.model.User
import com.quabevan.model.asKeypad
import com.quabevan.model.data.AccessTokenResponse
import com.quabevan.model.data.AddLockToHouseParams
import com.quabevan.model.data.LockInfoResponse
import com.quabevan.model.data.RemoveUserResponse
import com.quabevan.model.data.capabilities.AllCapabilities
import com.quabevan.model.manageduser.ManagedUserDevices
import com.quabevan.model.supporting.credentials.schedule.Rule
import com.quabevan.network.model.AccessTokenParams
import com.quabevan.network.model.AdditionalIconTypes
import com.quabevan.network.model.BeginSecureConnectionResponse
import com.quabevan.network.model.CreateHouseParams
import com.quabevan.network.model.EventsWrapper
import com.quabevan.network.model.EventsWrapperTypeAdapterFactory
import com.quabevan.network.model.FactoryResetResponse
import com.quabevan.network.model.FinalizeSecureConnectionResponse
import com.quabevan.network.model.HouseGuestList
import com.quabevan.network.model.HouseUser
import com.quabevan.network.model.InitiateBLECommunicationRequest
import com.quabevan.network.model.InitiateBLECommunicationResponse
import com.quabevan.network.model.SessionKeyRequest
import com.quabevan.network.model.SessionKeyResponse
import com.quabevan.network.model.alarm.AlarmHubEntity
import com.quabevan.network.model.doorpositionsensor.DoorPositionSensorEntity
import com.quabevan.base.device.communication.model.DoorPositionSensorMode
import com.quabevan.network.model.doorpositionsensor.DoorPositionSensorFirmwareUpdateResponse
import com.quabevan.network.model.keypad.AssociateKeypadToLockModel
import com.quabevan.network.model.keypad.KeypadEntity
import com.quabevan.network.model.keypad.KeypadHandshakeKeysResponse
import com.quabevan.network.model.lock.LockEntity
import com.quabevan.network.model.provisoning.AdvertisingLockIdsMatchParams
import com.quabevan.network.model.provisoning.AdvertisingLockIdsMatchResponse
import com.quabevan.util.Data
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * The device library's calls of the cloud REST API ([BrabeFenRESTApi]): each answers an [AuResult]
 * (a failed or empty answer is a Failure) unless the caller reads the raw response.
 */
class BrabeFenRESTClient internal constructor(private val api: BrabeFenRESTApi) {

    /**
     * The API object comes from BrabeFenRESTAdapter.createClient with the builder's settings.
     */
    constructor(builder: BrabeFenRESTAdapter.Builder) : this(BrabeFenRESTAdapter.createClient(builder))

    //region Session and handshake
    internal suspend fun exchangeAccessToken(params: AccessTokenParams): AuResult<AccessTokenResponse> =
        result { api.exchangeAccessToken(params) }

    /**
     * The lock's BLE answer is wrapped in a SessionKeyRequest body, and the serial number is
     * passed as a separate argument.
     */
    suspend fun getSessionKey(bleResponse: String, serialNumber: String): AuResult<SessionKeyResponse> =
        result { api.getSessionKey(SessionKeyRequest(bleResponse), serialNumber) }

    /**
     * Both random numbers go into one request object, and the serial number is passed separately.
     */
    suspend fun initiateBLECommunication(serialNumber: String, mRand1: Int, mRand2: Int): AuResult<InitiateBLECommunicationResponse> =
        result { api.initiateBLECommunication(InitiateBLECommunicationRequest(mRand1, mRand2), serialNumber) }

    /** The lock's first handshake packet for the app's two random numbers; throws when the server refuses. */
    suspend fun beginSecureConnectionAndWait(lockID: String, mRand1: Int, mRand2: Int, intent: String?): BeginSecureConnectionResponse =
        api.beginSecureConnectionAndWait(lockID, intent, mapOf("mRand1" to mRand1.toString(), "mRand2" to mRand2.toString()))

    /** The lock's random numbers and key slot from its answer to the handshake; throws when the server refuses. */
    suspend fun finalizeSecureConnectionAndWait(lockID: String, bluetoothResponse: ByteArray): FinalizeSecureConnectionResponse =
        api.finalizeSecureConnectionAndWait(lockID, mapOf("lockResponse" to Data.bytesToHex(bluetoothResponse)))
    //endregion

    //region Users and houses
    suspend fun getCurrentUser(): AuResult<User> = result { api.getCurrentUser() }.map(User::fromData)

    /**
     * The raw user data is turned into a User only after a successful, non-empty answer.
     */
    suspend fun getUser(userId: String): AuResult<User> = result { api.getUserData(userId) }.map(User::fromData)

    /**
     * Each house in the list is converted on its own; an empty list is still a Success.
     */
    suspend fun getHouses(): AuResult<List<House>> = result { api.getHousesData() }.map { it.map(House::fromData) }

    suspend fun getHouse(houseId: String): AuResult<House> = result { api.getHouseData(houseId) }.map(House::fromData)

    /**
     * The response body is answered as it is, with no mapping.
     */
    suspend fun createHouse(params: CreateHouseParams): AuResult<CreateHouseResponse> = result { api.createHouse(params) }

    /**
     * The API takes the user id before the house id, the reverse of this method's parameter order.
     */
    suspend fun removeUserFromHouse(houseId: String, userId: String): AuResult<RemoveUserResponse> =
        result { api.removeUserFromHouse(userId, houseId) }

    /** The house's people by group (owners, guests, invitations, credential-only users...); no icon types ask none. */
    suspend fun getHouseGuestList(houseId: String, iconTypes: Array<AdditionalIconTypes>?): AuResult<HouseGuestList> =
        result {
            // With two icon types, their lowercase names are joined by a comma with no spaces;
            // null sends no query parameters at all.
            api.getHouseGuestListMap(houseId, iconTypes?.let { mapOf("additionalIconTypes" to it.joinToString(",") { type -> type.name.lowercase() }) }
                ?: emptyMap())
        }.map { groups -> HouseGuestList(groups.mapValues { (_, users) -> users.map(HouseUser::from) }) }

    /** The devices of the house a managed user has access to. */
    suspend fun getManagedUserDevices(houseId: String, managedUserId: String): AuResult<ManagedUserDevices> =
        result { api.getUserAccessibleDevices(houseId, managedUserId) }.map { ManagedUserDevices(it, managedUserId) }

    /** The devices of the house that the invited users have access to, all together; the first failure fails it. */
    suspend fun getInvitedUserDevices(houseId: String, invitedUserIds: List<String>): AuResult<ManagedUserDevices> {
        // Requests run one after another, and the return inside the lambda leaves the whole method
        // at the first Failure, so later users are never requested.
        val devices = invitedUserIds.map { id ->
            when (val each = getManagedUserDevices(houseId, id)) {
                is AuResult.Success -> each.value
                is AuResult.Failure -> return each
            }
        }
        // Checked after the loop, so an empty id list makes no requests and still answers a
        // Failure.
        if (devices.isEmpty()) return AuResult.Failure(IllegalArgumentException("No invited users"))
        // Locks, doorbells and systems are concatenated in the order of invitedUserIds, and
        // duplicates are kept; the alarm is taken from the first user only.
        return AuResult.Success(ManagedUserDevices(
            locks = devices.flatMap { it.locks },
            doorbells = devices.flatMap { it.doorbells },
            waSystems = devices.flatMap { it.waSystems },
            alarm = devices.first().alarm
        ))
    }

    /** A page of the house's activity, older than [pageToken] when given. */
    suspend fun getHouseActivities(houseId: String, pageToken: String?, lockIds: Boolean?): AuResult<EventsWrapper> =
        result { api.getHouseActivities(ACTIVITY_VERSION, houseId, pageToken, lockIds) }.map { eventsGson.fromJson(it, EventsWrapper::class.java) }
    //endregion

    //region Locks
    /** The user's locks, each with the id it is listed under. */
    suspend fun getLocks(): AuResult<List<Lock>> = result { api.getLocksData() }.map { locks ->
        locks.entrySet().map { (id, info) -> Lock.fromJson(info.asJsonObject).apply { this.id = id } }
    }

    /**
     * Answers the server's lock entity without converting it to a Lock.
     */
    internal suspend fun getRawLock(lockId: String): AuResult<LockEntity> = result { api.getLockData(lockId) }

    /**
     * The body is sent unchanged, and the updated entity comes back unconverted.
     */
    internal suspend fun updateRawLock(lockId: String, body: JsonObject): AuResult<LockEntity> = result { api.updateLockData(lockId, body) }

    /**
     * Sends {"timeZone": id} and returns the Response itself, so a non-2xx status arrives as a
     * Response and exceptions reach the caller.
     */
    suspend fun updateTimeZone(lockId: String, timeZoneId: String): Response<TimeZoneOffsets> =
        api.updateLockTimeZone(lockId, JsonObject().apply { addProperty("timeZone", timeZoneId) })

    /**
     * Only the status matters; the Boolean from answered is replaced with Unit.
     */
    suspend fun putDidUpdateLockTime(lockId: String, oldTimestampSecs: Long, newTimestampSecs: Long): AuResult<Unit> =
        answered { api.putDidUpdateLockTime(lockId, oldTimestampSecs, newTimestampSecs) }.map { }

    /**
     * The map of parameter names to values is sent as it is.
     */
    suspend fun putDidWriteLockParameters(lockId: String, paramMap: Map<String, Long>): AuResult<Unit> =
        answered { api.putDidWriteLockParameters(lockId, paramMap) }.map { }

    /** Reports an offline key [action] ("loaded", "deleted") on the lock. */
    suspend fun putDidUpdateOfflineKeyAndWait(lockId: String?, action: String?, key: OfflineKey): AuResult<Boolean> =
        answered { api.putDidUpdateOfflineKeyAndWait(lockId, action, key) }

    /**
     * Success means any 2xx status; the event data is not checked here.
     */
    suspend fun postLockEventData(lockId: String?, eventData: JsonObject): AuResult<Boolean> =
        answered { api.postLockEventDataAndWait(lockId, eventData) }

    /**
     * The action goes up as its lowercase name, for example UNLATCH becomes "unlatch".
     */
    suspend fun logLockOperation(lock: Lock, lockAction: LockAction): AuResult<Boolean> {
        // A lock without an id fails right away, without a request.
        val lockId = lock.id ?: return AuResult.Failure(IllegalArgumentException("Lock has no id"))
        return answered { api.logLockOperation(lockId, mapOf("action" to lockAction.name.lowercase())) }
    }

    /**
     * Only SoftReset takes the soft path; every other reset type takes the hard one.
     */
    suspend fun factoryReset(lockId: String, resetType: LockResetType): AuResult<FactoryResetResponse> = result {
        when (resetType) {
            LockResetType.SoftReset -> api.softFactoryReset(lockId)
            else -> api.hardFactoryReset(lockId)
        }
    }

    /**
     * Sends the serial number with the candidate lock ids in one params object.
     */
    internal suspend fun advertisingLockIdsMatch(serialNumber: String, lockIds: List<String>): AuResult<AdvertisingLockIdsMatchResponse> =
        result { api.advertisingLockIdsMatch(AdvertisingLockIdsMatchParams(serialNumber, lockIds)) }

    /**
     * The params object is sent unchanged, and the server's lock info is answered on success.
     */
    internal suspend fun addLockToHouse(params: AddLockToHouseParams): AuResult<LockInfoResponse> = result { api.addLockToHouse(params) }

    /** The lock's capabilities, looked up by its serial number and versions. */
    suspend fun getDeviceCapabilities(serialNumber: String, hardwareVersion: String, firmwareVersion: String, model: String): Response<AllCapabilities> =
        api.getDeviceCapabilities(
            "lock",
            mapOf("serialNumber" to serialNumber, "hardwareVersion" to hardwareVersion, "firmwareVersion" to firmwareVersion, "model" to model)
        )

    /**
     * The map of chipset to current version is passed to the API unchanged.
     */
    suspend fun getLockFirmwareUpdateInfo(lockId: String, chipsetAndVersion: Map<String, String>): AuResult<FirmwareUpdateInfoResponse> =
        result { api.getLockFirmwareUpdateInfo(lockId, chipsetAndVersion) }

    /**
     * The caller owns the returned OkHttp ResponseBody and has to read or close it.
     */
    suspend fun getLockFirmwareBinary(lockId: String, chipset: String, updateVersion: String): AuResult<ResponseBody> =
        result { api.getLockFirmwareBinary(lockId, chipset, updateVersion) }

    /** Gives [user] access to [lock] at the user's type (a guest when none is set). */
    suspend fun addUserToLock(user: User, lock: Lock): AuResult<Boolean> =
        answered {
            // The user's type value is sent with the full name in a one-entry map.
            api.addUserToLock(user.id, lock.id, (user.userType ?: User.UserType.Guest).value, mapOf("fullName" to user.fullName()))
        }

    suspend fun removeUserFromLock(user: User, lock: Lock): AuResult<Boolean> = answered { api.removeUserFromLock(user.id, lock.id) }

    /**
     * Both ids are checked before any request; the first one missing decides the failure message.
     */
    suspend fun changeUserAccessTypeForLock(lock: Lock, otherUser: User, type: User.UserType): AuResult<Boolean> {
        val lockId = lock.id ?: return AuResult.Failure(IllegalArgumentException("Lock has no id"))
        val userId = otherUser.id ?: return AuResult.Failure(IllegalArgumentException("User has no id"))
        // The new access type goes as its value, with an empty JSON object as the body.
        return answered { api.changeUserAccessTypeForLock(lockId, userId, type.value, JsonObject()) }
    }

    /** Creates the rule in [body] for the user on the lock; answers the new rule's id. */
    suspend fun createRuleForLockUser(lock: Lock, user: User, body: JsonObject): AuResult<String> {
        val lockId = lock.id ?: return AuResult.Failure(IllegalArgumentException("Lock has no id"))
        val userId = user.id ?: return AuResult.Failure(IllegalArgumentException("User has no id"))
        // A successful answer with no "ruleID" field still answers Success, with an empty string.
        return result { api.createRuleForLockUser(lockId, userId, body) }.map { it.get("ruleID")?.asString ?: "" }
    }

    /**
     * The rule id is checked first, then the user id, and neither missing id sends a request.
     */
    suspend fun removeUserFromRule(rule: Rule, user: User): AuResult<Boolean> {
        val ruleId = rule.id ?: return AuResult.Failure(IllegalArgumentException("Rule has no id"))
        val userId = user.id ?: return AuResult.Failure(IllegalArgumentException("User has no id"))
        return answered { api.removeUserFromRule(ruleId, userId) }
    }
    //endregion

    //region Keypads, door sensors, alarms
    suspend fun getKeypad(keypadId: String): AuResult<Keypad> = result { api.getKeypadInfo(keypadId) }.map { it.asKeypad() }

    /**
     * Answers the keypad entity without the asKeypad conversion used by getKeypad.
     */
    internal suspend fun getRawKeypad(keypadId: String): AuResult<KeypadEntity> = result { api.getRawKeypadInfo(keypadId) }

    /**
     * Answers the keypad's handshake keys for use with that one lock.
     */
    suspend fun getKeypadKeys(keypadId: String, lockId: String): AuResult<KeypadHandshakeKeysResponse> =
        result { api.getKeypadKeys(keypadId, lockId) }

    /**
     * Success means any 2xx status, with or without a body.
     */
    suspend fun deleteKeypad(keypadId: String): AuResult<Boolean> = answered { api.deleteKeypad(keypadId) }

    /** Pairs the keypad with the serial number to the lock. */
    suspend fun associateKeypadToLock(keypadSerialNumber: String?, lockId: String?): AuResult<AssociateKeypadToLockModel> =
        result {
            // The body is a flat object with "serialNumber" and "lockID" fields.
            api.associateKeypadToLockCoroutine(JsonObject().apply {
                addProperty("serialNumber", keypadSerialNumber)
                addProperty("lockID", lockId)
            })
        }

    /**
     * The keypad's current version is sent so the server can answer the update info for it.
     */
    suspend fun getKeypadFirmwareUpdateInfo(keypadId: String, currentVersion: String): AuResult<KeypadFirmwareUpdateInfoResponse> =
        result { api.getKeypadFirmwareUpdateInfo(keypadId, currentVersion) }

    suspend fun getKeypadFirmwareBinary(keypadId: String, currentVersion: String): AuResult<ResponseBody> =
        result { api.getKeypadFirmwareBinary(keypadId, currentVersion) }

    /**
     * Answers the sensor entity unconverted.
     */
    suspend fun getDoorPositionSensor(dpsId: String): AuResult<DoorPositionSensorEntity> = result { api.getDoorPositionSensorInfo(dpsId) }

    /** Sets the sensor's opening mode. */
    suspend fun setDoorPositionSensorMode(dpsId: String, mode: DoorPositionSensorMode): AuResult<Boolean> = answered {
        // The mode is nested under "settings", giving {"settings": {"mode": code}}.
        api.updateDoorPositionSensor(dpsId, JsonObject().apply {
            add("settings", JsonObject().apply { addProperty("mode", mode.code) })
        })
    }

    suspend fun associateDoorPositionSensor(request: AssociateDoorPositionSensorWithDeviceRequest): AuResult<DoorPositionSensorResponse> =
        result { api.associateDoorPositionSensor(request) }

    /**
     * Success means any 2xx status, with or without a body.
     */
    suspend fun deleteDoorPositionSensor(dpsId: String): AuResult<Boolean> = answered { api.deleteDoorPositionSensor(dpsId) }

    suspend fun getDoorPositionSensorFirmwareUpdateInfo(dpsId: String, version: String): AuResult<DoorPositionSensorFirmwareUpdateResponse> =
        result { api.getDoorPositionSensorFirmwareUpdateInfo(dpsId, version) }

    /**
     * As with the other firmware binaries, the caller has to read or close the returned body.
     */
    suspend fun getDoorPositionSensorFirmwareBinary(dpsId: String, version: String): AuResult<ResponseBody> =
        result { api.getDoorPositionSensorFirmwareBinary(dpsId, version) }

    /**
     * An empty list is still a Success; only a missing body fails.
     */
    suspend fun getAlarms(): AuResult<List<AlarmHubEntity>> = result { api.getUserAlarms() }

    suspend fun getAlarmHub(alarmId: String): AuResult<AlarmHubEntity> = result { api.getAlarmHubDetails(alarmId, false) }
    //endregion

    /** A body is a success; an error or an empty answer is a failure. */
    private inline fun <T : Any> result(call: () -> Response<T>): AuResult<T> = try {
        // The call runs inside the try, so a network or parsing exception thrown by Retrofit
        // becomes a Failure.
        val response = call()
        val body = response.body()
        when {
            // The status is checked before the body, so an error answer always carries the
            // response rather than an empty-body message.
            !response.isSuccessful -> AuResult.Failure(HttpExceptionWrapper(response))
            // A 2xx answer with no body, such as a 204, counts as a failure here.
            body == null -> AuResult.Failure(IllegalStateException("Empty response"))
            else -> AuResult.Success(body)
        }
    } catch (e: CancellationException) {
        // Cancellation has to be rethrown before the general catch, otherwise a cancelled
        // coroutine would look like an ordinary Failure and keep running.
        throw e
    } catch (e: Exception) {
        // Any other exception becomes a Failure instead of being thrown to the caller.
        AuResult.Failure(e)
    }

    /** Whether the server took the call: any 2xx answer, with or without a body. */
    private inline fun answered(call: () -> Response<*>): AuResult<Boolean> = try {
        // Unlike result, the body is never read, so a 204 counts as success.
        val response = call()
        // A non-2xx answer becomes a Failure that wraps the response.
        if (response.isSuccessful) AuResult.Success(true) else AuResult.Failure(HttpExceptionWrapper(response))
    } catch (e: CancellationException) {
        // Rethrown for the same reason as in result, so cancellation still stops the coroutine.
        throw e
    } catch (e: Exception) {
        AuResult.Failure(e)
    }

    /**
     * transform runs outside result's try, so an exception from a converter such as fromData or
     * fromJson is thrown to the caller rather than becoming a Failure.
     */
    private inline fun <T : Any, R : Any> AuResult<T>.map(transform: (T) -> R): AuResult<R> = when (this) {
        is AuResult.Success -> AuResult.Success(transform(value))
        is AuResult.Failure -> AuResult.Failure(error)
    }

    private companion object {
        /**
         * Sent as the first argument of every activities request.
         */
        const val ACTIVITY_VERSION = "4.0.0"
        /**
         * Built once, with the events adapter factory registered, and used only to parse activity
         * pages into EventsWrapper.
         */
        val eventsGson = GsonBuilder().registerTypeAdapterFactory(EventsWrapperTypeAdapterFactory()).create()
    }
}
