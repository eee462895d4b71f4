package com.brabefen.luna.repository

import android.text.TextUtils
import androidx.lifecycle.LiveData
import com.brabefen.ble2.proto.UnityHostLockInfo
import com.brabefen.luna.Injector
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.UserAccessLevel
import com.brabefen.luna.database.DeviceLocation
import com.brabefen.luna.database.ModelDatabase
import com.brabefen.luna.database.devices.LockDao
import com.brabefen.luna.database.devices.LockEntity
import com.brabefen.luna.framework.local
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.ModuleEnrollmentStatus
import com.brabefen.luna.model.Role
import com.brabefen.luna.model.User
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.model.intermediary.BridgeData
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.capability.HostHardwareLockInfo
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.model.intermediary.LockData_Table
import com.brabefen.luna.model.intermediary.RuleData
import com.brabefen.luna.model.intermediary.RuleData_Table
import com.brabefen.luna.model.intermediary.UserData
import com.brabefen.luna.model.lock.AddLockToHouseRequest
import com.brabefen.luna.model.lock.firmware.FirmwareUpdateResponse
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.model.settings.user.LockNotificationType
import com.brabefen.luna.model.userAccess.RuleIdResponse
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.setup.lock.SmartLockSetupActivity
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.isSuccessFul
import com.brabefen.luna.utils.valueOrNull
import com.quabevan.network.ApiResponse
import com.google.gson.JsonObject
import com.raizlabs.android.dbflow.config.FlowManager
import com.raizlabs.android.dbflow.sql.language.Delete
import com.raizlabs.android.dbflow.sql.language.SQLite
import com.raizlabs.android.dbflow.sql.language.Select
import com.raizlabs.android.dbflow.structure.database.transaction.FastStoreModelTransaction
import io.reactivex.Single
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.rx2.rxSingle
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.HttpException
import java.util.regex.Pattern
import javax.inject.Inject

/**
 * Repository for fetching and storing locks.
 */
class LockRepository @Inject constructor(
    /**
     * The API client
     */
    private val api: BrabeFenAPIClientWrapper,

    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val lockDao: LockDao,
    private val bridgeRepository: BridgeRepository,
    private val lockCapabilitiesRepository: LockCapabilitiesRepository
) {

    /**
     * Contains the lazy backing property to return the Select query
     */
    private val selectQuery: Lazy<Select> = lazy { SQLite.select() }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(LockRepository::class.qualifiedName)

        /**
         * Rule value that parseUserDataOfRule skips for invitations.
         */
        const val ALWAYS = "always"

        const val RULE = "rule"

        /**
         * JSON keys read by parseUserDataOfRule from the lock info response.
         */
        const val IDENTIFIER = "identifier"

        const val RULES = "rules"

        const val USERS = "users"

        const val INVITATIONS = "invitations"
    }

    // region: Locks

    suspend fun coLockFromDB(lockID: String?): Lock? = withContext(defaultDispatcher) {
        // Runs the blocking database query on defaultDispatcher.
        lockFromDB(lockID)
    }

    @Throws(Exception::class)
    suspend fun coUpdateLockInfo(
        lock: Lock,
        coroutineDispatcher: CoroutineDispatcher = Dispatchers.Default
    ): Boolean = withContext(coroutineDispatcher) {
        // The async is awaited at once, so the call runs in sequence. On Failure the method
        // returns false before anything is written locally.
        when (val result = async(coroutineDispatcher) { api.getLockInfo(lock.id) }.await()) {
            is AuResult.Success -> {
                LOG.info("Updating the lock info and credentials", BrabeFenUtils.idLogHash(lock.id))
                lock.update(result.value)
                lock.checkAndSaveHandshakeKeySynced()
                // Update the bridge
                bridgeRepository.update(lock, lock.bridge)
            }
            is AuResult.Failure -> {
                LOG.warn("Failed to update the lock", result.error)
                return@withContext false
            }
        }
        // These run only after a successful fetch, so the capabilities and database rows reflect
        // the server's latest lock data.
        loadCapabilities(lock)
        saveCredentialOnlyUserToDB(lock)
        writeToDBAsync(lock)
        lockDao.saveLock(LockEntity(lock))
        // True means the server fetch succeeded. Any exception from the local saves above
        // propagates, as declared by @Throws.
        true
    }

    private fun loadCapabilities(lock: Lock) {
        // Capabilities come only from local storage; no network request is made here.
        lock.capabilities = lockCapabilitiesRepository.local.getDeviceCapabilities(lock.id)
        if (lock.capabilities != null) {
            // Related capabilities are always emptied after loading, so a lock read through this
            // repository never carries them.
            clearRelatedCapabilities(lock.id, lock.capabilities as LockCapabilities)
        }
    }

    private fun clearRelatedCapabilities(
        lockID: String,
        capabilities: LockCapabilities
    ) {
        // A new list is assigned rather than clearing the old one, so any other holder of the
        // previous list is left untouched.
        capabilities.relatedCapabilities = ArrayList()
    }

    /**
     * Gets a lock by ID from a local database
     *
     * @param lockID lock ID
     * @return the lock, or null
     */
    fun lockFromDB(lockID: String?): Lock? {
        // A null ID returns null without querying the database.
        return lockID?.let {
            queryLockData(it)?.let {
                Lock(it).also {
                    loadCapabilities(it)
                    if (it.bridge == null) it.bridge = storedBridgeOf(it.id)
                }
            }
        }
    }

    /**
     * Changes the name of the lock
     *
     * @param lock the lock
     * @param name the new name
     */
    fun setLockName(lock: Lock, name: String): Single<Boolean> {
        // Assemble the json object
        val lockNameJson = JsonObject().also {
            it.addProperty("LockName", name)
        }
        return BrabeFenAPIClient.updateLockInfo(lock, lockNameJson).doOnSuccess {
            // The name changes only in memory after the server accepts it; the database is not
            // updated here.
            lock.name = name
            LOG.debug("Successfully changed lock name")
        }
    }

    /**
     * Sets the door ajar time on the lock
     *
     * @param lock the lock
     * @param newTime the new ajar time
     * @return success
     */
    fun setDoorAjarTime(lock: Lock, newTime: Int): Single<Boolean> {
        val timeJson = JsonObject().also {
            it.addProperty("doorStateOpenTimeout", newTime)
        }

        return BrabeFenAPIClient.updateLockInfo(lock, timeJson)
    }

    /**
     * Change the lock to integration mode
     *
     * @param lock            the lock
     * @param integrationMode whether integration mode is enabled
     * @return the API response
     */
    suspend fun setIntegrationMode(lock: Lock, integrationMode: Boolean): ApiResponse<JsonObject> {
        val integrationModeJson = JsonObject().also {
            it.addProperty("integrationModeEnabled", integrationMode)
        }
        return api.updateLockInfo(lock, integrationModeJson)
    }

    /**
     * Updates the lock's Unity Host Lock info
     *
     * @param lock the lock
     * @param info the host lock info to update to
     */
    fun updateHostLockInfo(lock: Lock, info: UnityHostLockInfo): Single<Boolean> = Single
        .fromCallable {
            // The host lock info is sent nested under "hostLockInfo". fromCallable builds a fresh
            // body for each subscription.
            val lockJson = JsonObject().apply {
                addProperty("productID", info.productID)
                addProperty("productTypeID", info.productTypeID)
            }
            JsonObject().apply {
                add("hostLockInfo", lockJson)
            }
        }
        .flatMap { json ->
            BrabeFenAPIClient.updateLockInfo(lock, json)
        }

    /**
     * Fetches the lock info from the server and saves it locally
     *
     * @param lock the lock
     * @return a single that returns the lock
     */
    fun updateLockInfo(
        lock: Lock
    ): Single<Lock> {
        return BrabeFenAPIClient.getRawLockInfo(lock.id)
            .map { json ->
                // Update the lock
                LOG.debug("Updating the lock info and credential: " + BrabeFenUtils.idLogHash(lock.id))
                // The lock is updated in place, so every holder of this reference sees the new
                // data.
                lock.update(Lock(json))
                lock.checkAndSaveHandshakeKeySynced()
                // Update the bridge
                when (val result = bridgeRepository.updateRx(lock, lock.bridge).blockingGet()) {
                    is AuResult.Success -> LOG.info("update bridge success")
                    is AuResult.Failure -> LOG.error("update bridge fail " + result.error)
                }
                loadCapabilities(lock)
                writeToDBAsync(lock)
                updateRuleDataToDB(lock)
                updateUserData(json, lock)
                // Fire-and-forget. The lock is emitted downstream before the credential-only users
                // and the LockEntity are saved. An exception here does not reach this Single's
                // subscribers.
                GlobalScope.launch {
                    saveCredentialOnlyUserToDB(lock)
                    lockDao.saveLock(LockEntity(lock))
                }
                lock
            }.onErrorReturn {
                LOG.debug("Updating information")
                lock
            }
    }

    /**
     * Notifies the server whether zwave is enabled for the lock
     *
     * @param lock the lock
     * @param enabled whether zwave is enabled
     * @return a single that indicates whether the notification succeeded or not
     */
    fun notifyServerOfZWaveEnabledForLock(
        lock: Lock,
        enabled: Boolean
    ): Single<Boolean> {
        return Single.fromCallable {
            JsonObject().apply {
                addProperty("zWaveEnabled", enabled)
            }
        }
            .flatMap { json ->
                BrabeFenAPIClient.updateLockInfo(
                    lock,
                    json
                )
            }
    }

    // endregion

    // region: Locks DB

    /**
     * Gets a lock by serial number (or null if not found)
     *
     * @param serialNumber the serial number for the lock
     * @return the lock or null
     */
    fun getLockBySerialNumber(serialNumber: String): Lock? {
        // Serial numbers are compared case-insensitively. Every lock and its capabilities are
        // loaded to find one match.
        return locksFromDB().firstOrNull { lock ->
            serialNumber.equals(lock.serial, true)
        }
    }

    /**
     * Retrieves the locks from database
     *
     * @return the locks
     */
    fun locksFromDB(): List<Lock> {
        return queryAllLockData().map {
            Lock(it).also {
                loadCapabilities(it)
            }
        }
    }

    /**
     * Retrieves the locks from the database with given lock ids
     *
     * @param lockIDs lock ids
     */
    fun locksFromDBWithIDs(lockIDs: Collection<String>): List<Lock> {
        return queryLockDataByIds(lockIDs).map {
            Lock(it).also {
                loadCapabilities(it)
            }
        }
    }

    /**
     * Retrieves the locks that belong to the given [house]
     *
     * @param house the house
     * @return the [List] of locks
     */
    fun locksFromDBofHouse(house: House): List<Lock> {
        return queryLockDataByHouse(house.houseID).map {
            Lock(it).also { lock ->
                loadCapabilities(lock)
                if (lock.bridge == null) lock.bridge = storedBridgeOf(lock.id)
            }
        }
    }

    /**
     * Gets the locks of a user
     *
     * @param user the user for which to get the locks
     * @return the locks of the user
     */
    fun locksOfUser(user: User): List<Lock> {
        // A user counts if they are either an owner or a guest of the lock.
        return locksFromDB().filter { lock ->
            lock.hasOwner(user) || lock.isGuest(user)
        }
    }

    /**
     * Saves the lock's credential only users to the DB
     */
    suspend fun saveCredentialOnlyUserToDB(lock: Lock) {
        // All credential-only users are saved in one transaction, after the Single resolves.
        lock.allCredentialsOnlyUsers.await().map { user ->
            UserData(user)
        }.let { list ->
            FastStoreModelTransaction.saveBuilder(FlowManager.getModelAdapter(UserData::class.java))
                .addAll(list)
                .build()
        }.also { transaction ->
            FlowManager.getDatabase(ModelDatabase::class.java)
                .executeTransaction(transaction)
        }
    }

    /**
     * Saves the lock's credential only users to the DB
     *
     * @param lock the lock
     * @return the [Single] that finishes once saved
     */
    fun saveCredentialOnlyUserToDBRx(lock: Lock): Single<Unit> = rxSingle {
        // Wraps the suspend save in a Single for callers that don't use coroutines.
        saveCredentialOnlyUserToDB(lock)
    }

    /**
     * Deletes the credential only user
     */
    fun deleteCredentialOnlyUser(user: User) {
        UserData(user).delete()
    }

    /**
     * Capabilities are cleared from both storage and the Lock object before the bridge, lock row,
     * rules and location are removed.
     */
    suspend fun deleteLock(lock: Lock) {
        // Delete the lock's capabilities
        deleteCapabilities(lock)
        // Remove the bridge
        bridgeRepository.update(lock, null)
        // Delete lock data for lock from DB
        LockData(lock).delete()
        // Delete the rules associated with the lock
        Delete.table(RuleData::class.java, RuleData_Table.ruleID.`in`(lock.ruleIDs))
        // Delete lock location
        DeviceLocation.ofDevice(lock.id)?.delete()
    }

    /**
     * Deletes the lock's locally stored capabilities
     */
    fun deleteCapabilities(lock: Lock) {
        lockCapabilitiesRepository.local.deleteCapabilities(lock.id)
        // This drops the in-memory copy too, so the lock does not keep stale capabilities after
        // deletion.
        lock.capabilities = null
    }

    /**
     * Deprecated: delete lock for java code
     *
     * @see deleteLock coroutine variant
     */
    @Deprecated(
        message = "delete lock for java code",
        replaceWith = ReplaceWith(
            expression = "rxSingle { deleteLock(lock) }",
            imports = ["kotlinx.coroutines.rx2.rxSingle"]
        )
    )
    /**
     * Wraps the suspend deletion in a Single for Java callers.
     */
    fun deleteLockRx(lock: Lock): Single<Unit> = rxSingle {
        deleteLock(lock)
    }


    // endregion

    // region: Lock API

    /**
     * Retrieves the locks and detailed information for this user from the [BrabeFenAPIClientWrapper]
     */
    suspend fun getUserLocks() = withContext(defaultDispatcher) {
        api.getUserLocks()
    }

    /**
     * Synchronizes the lock info by retrieving the locks and detailed information for this user from the [BrabeFenAPIClientWrapper]
     */
    suspend fun syncLockInfo(): List<Lock> = withContext(defaultDispatcher) {
        val locks = arrayListOf<Lock>()
        // A failed request returns an empty list, the same as a user with no locks.
        val info = api.getUserLocksJson().valueOrNull() ?: return@withContext locks.toList()

        // "\\." matches a literal dot. For example, "AA.BB.CC" becomes "AA:BB:CC".
        val pattern = Pattern.compile("\\.")
        for (entry in info.entrySet()) {
            val id = entry.key
            val jInfo = entry.value.asJsonObject
            // Use colons as the MAC address separator
            if(jInfo.has("macAddress")) {
                jInfo.addProperty("macAddress", pattern.matcher(jInfo.get("macAddress").asString).replaceAll(":"))
            }
            // Each entry must carry a UserType string; there is no fallback for a missing one.
            val userType = jInfo.get("UserType").asString

            val lock = Lock(jInfo)
            // The map key is the lock ID and overrides any ID parsed from the entry body.
            lock.id = id

            if (User.currentUser() != null) {
                // The match is case-insensitive. Any type other than owner, including unknown
                // ones, is added as a guest.
                if (userType.equals(UserAccessLevel.OWNER.level, ignoreCase = true)) {
                    lock.addUser(User.currentUser(), Role.OWNER)
                } else {
                    lock.addUser(User.currentUser(), Role.GUEST)
                }
            }
            locks.add(lock)

        }
        locks.forEach { lock ->
            if(!LunaConfig.getConfig().isISSsynced) {
                val iss = Injector.getAppEntryPoint().lockCapabilitiesRepository()
                val capabilitiesRequest = CapabilitiesInput(
                    AAEDeviceType.LOCK.toQueryString(),
                    lock.id,
                    lock.serial,
                    null,
                    null,
                    lock.hostHardwareID,
                    null,
                    null,
                )
                // On failure the lock keeps whatever capabilities the Lock constructor gave it.
                val updatedCapabilities = iss.updateDeviceCapabilitiesCoroutine(capabilitiesRequest).valueOrNull()
                updatedCapabilities?.let {
                    lock.capabilities = updatedCapabilities
                }
            }
        }
        // This is set even when some capability requests failed or when there were no locks, so
        // failed refreshes are not retried on later syncs.
        LunaConfig.getConfig().isISSsynced = true
        return@withContext locks.toList()
    }

    /**
     * Gets the host hardware info for the specified lock
     *
     * @param lock the lock
     * @return a single that will return the info
     */
    fun getHostHardwareInfo(lock: Lock): Single<AuResult<HostHardwareLockInfo>> {
        // defer reads hostHardwareID at subscription time, not when the Single is built.
        return Single.defer {
            val hhId = lock.hostHardwareID
            if (hhId == null) {
                LOG.warn("Lock's Host Hardware Id could not be found")
                // An empty object has no "lock" key, so a missing ID always ends as Failure below.
                Single.just(JsonObject())
            } else {
                LOG.debug("Lock's host hardware id = {}", hhId)
                BrabeFenAPIClient.getHostHardwareInfo(hhId)
            }
        }.flatMap<AuResult<HostHardwareLockInfo>> { json ->
            val lockInfoJson = json.getAsJsonObject("lock")
            if (lockInfoJson == null) {
                val error = "Lock host hardware info could not be found: ($json)"
                LOG.warn(error)
                Single.just(AuResult.Failure(RuntimeException(error)))
            } else {
                val hhInfo = HostHardwareLockInfo.fromJson(lockInfoJson)
                LOG.debug(
                    "Lock's host hardware info found (lock = {}, hh = {})",
                    BrabeFenUtils.idLogHash(lock.id),
                    hhInfo
                )
                Single.just(AuResult.Success(hhInfo))
            }
        }
    }

    /**
     * Checks whether the lock's remote status is known
     *
     * @return true if the lock has a known status
     */
    suspend fun hasKnownStatus(lockId: String): Boolean {
        // Any failure, or a value that is not a RemoteLockStatus, counts as unknown.
        val success = api.getLockStatus(lockId) as? AuResult.Success<*>
        return (success?.value as? RemoteLockStatus)?.hasKnownState() ?: false
    }

    /**
     * Gets the notifications type for the lock registered for current user
     *
     * @param lockId The ID of the lock
     * @param userId The ID of the user
     */
    suspend fun getLockNotificationSettings(lockId: String, userId: String) =
        api.getLockNotifications(lockId, userId)

    /**
     * Set the notifications type on the lock
     *
     * @param lockId The ID of the lock
     * @param userId The ID of the user
     */
    suspend fun setLockNotificationSettings(lockId: String, userId: String, notificationType: LockNotificationType) =
        api.setLockNotifications(lockId, userId, notificationType)


    /**
     * Creates a new access rule for the user
     *
     * @param lockId    The ID of the lock
     * @param rule      The rule to be created
     *
     */
    suspend fun createRuleForLockUser(
        fullName: String,
        userId: String,
        lockId: String,
        rule: Rule
    ): ApiResponse<RuleIdResponse> {
        return api.createRuleForLockUser(
            fullName,
            userId,
            lockId,
            rule
        )
    }

    /**
     * Add a user to a lock
     *
     * @param fullName      The full name of the invited user
     * @param userId        The ID of the user being added to the lock
     * @param lockId        The ID of the lock
     * @param accessLevel   The access level of the invited user
     *
     */
    suspend fun addUserToLock(fullName: String, userId: String, lockId: String, accessLevel: String) =
        api.addUserToLock(fullName, userId, lockId, accessLevel)



    /**
     * Gets information from the lock itself, does not update the local Lock object.
     *
     * @param lockId                        The lock to fetch information on
     * @return  The result with the lock
     */
    suspend fun getLockInfo(lockId: String) = api.getLockInfo(lockId)


    /**
     * Gets information from the lock itself by the given jsonobject
     * @param lockId                        The lock to fetch information on
     * @return The result with the lock info as a JsonObject
     */
    suspend fun getLockInfoJsonObject(lockId: String) = withContext(defaultDispatcher){
        api.getLockInfoJsonObject(lockId)
    }

    /**
     * Notifies the server that the offline key of the lock was updated
     */
    suspend fun putDidUpdateOfflineKey(lockId: String, deviceId: String, newKey: Lock.Key) = withContext(defaultDispatcher) {
        api.putDidUpdateOfflineKey(lockId, deviceId, newKey)
    }

    /**
     * Gets the rule data of user
     *
     * @param user      The user whose rules need to be parsed
     * @param lockJson     The json response of lock info
     * @return The list of rules for users data
     */
    fun parseUserDataOfRule(
        user: User,
        lockJson: JsonObject): ArrayList<String>  {
        val rules = ArrayList<String>()

        // Invitations are matched on an identifier containing the user's phone number, which is a
        // substring match, not equality.
        if (user.isInvitation) {
            if (lockJson.has(INVITATIONS)) {
                val userData = lockJson.get(INVITATIONS).asJsonArray
                for (element in userData) {
                    // Every invitation element must be a JSON object with a string RULE.
                    val userDtoJson = element as JsonObject

                    if (userDtoJson.has(IDENTIFIER)) {
                        val userDtoJsonIdentifier = userDtoJson.get(IDENTIFIER).asString

                        if(userDtoJsonIdentifier.isNotEmpty() && !TextUtils.isEmpty(user.phoneNumber) && userDtoJsonIdentifier.contains(user.phoneNumber)) {
                            userDtoJson.get(RULE).asString.also {
                                // The ALWAYS rule is left out for invitations.
                                if (it != ALWAYS)  {
                                    rules.add(it)
                                }
                            }
                        }
                    }
                }
            } else {
                LOG.info("response of lock not include invitations")
            }
        } else {
            if (lockJson.has(USERS)) {
                val userData = lockJson.getAsJsonObject(USERS)
                if (userData.has(user.userID)) {
                    val userJson = userData.getAsJsonObject(user.userID)
                    if(userJson.has(RULES)) {
                        val ruleJsonArray = userJson.getAsJsonArray(RULES)
                        // Unlike invitations, no rule value is filtered out for registered users.
                        ruleJsonArray.forEach {
                            rules.add(it.asString)
                        }
                    }
                }
            } else {
                LOG.info("user is not invitation or response of lock not include users")
            }
        }

        return rules
    }

    /**
     * Removes the user with the given ID from the lock
     *
     * @return true if the api call succeeded, false otherwise
     */

    suspend fun removeUserFromLock(userId: String, lockId: String): Boolean = api.removeUserFromLock(userId, lockId).isSuccessFul()


    /**
     * Removes the given user from the lock
     *
     * @return a single that returns whether the api call succeeded
     */
    fun removeUserFromLock(user: User, lock: Lock): Single<Boolean>? =
        BrabeFenAPIClient.removeUserFromLock(user, lock)

    /**
     * Resets the lock
     *
     * @param lockID The lock ID
     */
    suspend fun resetLock(lockID: String) = api.resetLock(lockID)

    //endregion

    /**
     * Updates the lock with the current mobile module enrollment status
     */
    suspend fun updateLockWithModuleStatus(lock: Lock, enrollmentState: ModuleEnrollmentStatus) {
        api.updateLockInfo(
            lock,
            JsonObject().apply {
                // Body shape: {"module": {"status": <enrollment status as text>}}.
                add("module", JsonObject().apply {
                    addProperty("status", enrollmentState.toString())
                })
            }
        )
    }

    suspend fun isLockOwned(lock: Lock): AuResult<Pair<Lock, SmartLockSetupActivity.LockOwnership>> = withContext(defaultDispatcher) {
        // Only a thrown HttpException is mapped: 403 means another user owns the lock, and 404
        // means nobody does. A returned AuResult.Failure gets no mapping.
        runCatching { api.getLockInfo(lock.id) }.let { result ->
            val error = result.exceptionOrNull()
            val empty = when(error) {
                is HttpException -> when(error.code()) {
                    403 -> lock to SmartLockSetupActivity.LockOwnership.OTHER_USER
                    404 -> lock to SmartLockSetupActivity.LockOwnership.NONE
                    else -> null
                }
                else -> null
            }

            when {
                // A call that returns without a lock value and throws nothing ends as Failure with
                // "Unknown exception".
                result.isSuccess -> result.getOrNull()?.valueOrNull()?.let {
                    it to SmartLockSetupActivity.LockOwnership.CURRENT_USER
                }
                empty != null -> empty
                else -> null
            }?.let { AuResult.Success(it) } ?: AuResult.Failure(error ?: RuntimeException("Unknown exception"))
        }
    }

    // region: Database Queries

    /**
     * Gets the [Select] for building SQL query
     */
    private fun select(): Select {
        // One Select is created on first use and shared by all queries below.
        return selectQuery.value
    }

    /**
     * Queries a device's data from the database
     */
    /** The stored bridge that serves the lock [lockID], if any. */
    private fun storedBridgeOf(lockID: String): Bridge? =
        select().from(BridgeData::class.java).queryList()
            .firstOrNull { lockID in it.lockIDs }
            ?.let { Bridge(it) }

    private fun queryLockData(deviceID: String): LockData? {
        return select().from(LockData::class.java)
            .where(LockData_Table.LockID.eq(deviceID))
            .querySingle()
    }

    /**
     * Saves the rules of the lock to the DB
     */
    fun updateRuleDataToDB(lock: Lock) {
        // All rules are saved in one transaction; existing rows are not deleted here.
        lock.allRules
            .map { r -> RuleData(r) }
            .let {
                FastStoreModelTransaction.saveBuilder(FlowManager.getModelAdapter(RuleData::class.java)).addAll(it).build()
            }.also { transaction ->
                FlowManager.getDatabase(ModelDatabase::class.java).executeTransaction(transaction)
            }
    }

    /**
     * Saves the lock's guests and invited users to the DB, updating the rules of the users already stored
     */
    fun updateUserData(lockJson: JsonObject, lock:  Lock) {
        val guests = lock.guests
        guests.addAll(lock.invitedOwnersAndGuests)
        guests.map { user ->
            UserData.fromDB(user.userID)?.also {
                if (!TextUtils.isEmpty(user.email)) {
                    it.email = user.email
                }
                if (!TextUtils.isEmpty(user.phoneNumber)) {
                    it.phone = user.phoneNumber
                }
                val rules = parseUserDataOfRule(user, lockJson)
                it.setLockRules(rules, lock)
            } ?: UserData(user)
        }.let {
            FastStoreModelTransaction.saveBuilder(FlowManager.getModelAdapter(UserData::class.java)).addAll(it).build()
        }.also { transaction ->
            FlowManager.getDatabase(ModelDatabase::class.java).executeTransaction(transaction)
        }
    }

    /**
     * Queries all the lock data from the database
     */
    private fun queryAllLockData(): List<LockData> = select()
        .from(LockData::class.java)
        .queryList()

    /**
     * Queries the lock data of the given house from the database
     */
    private fun queryLockDataByHouse(houseID: String): List<LockData> = select()
        .from(LockData::class.java)
        .where(LockData_Table.HouseID.eq(houseID))
        .queryList()

    /**
     * Writes the lock to the db
     *
     * @param lock the lock to save
     */
    fun writeToDBAsync(lock: Lock) {
        LOG.debug("Saving lock {} to the database", BrabeFenUtils.idLogHash(lock.id))
        // The save runs on the calling thread; nothing here switches threads.
        LockData(lock).save()
    }

    /**
     * Queries the lock data with the given IDs from the database, ordered by lock name
     */
    private fun queryLockDataByIds(lockDataIDs: Collection<String>): List<LockData> = select()
        .from(LockData::class.java)
        .where(LockData_Table.LockID.`in`(lockDataIDs))
        .orderBy(LockData_Table.LockName, true)
        .queryList()

    // endregion


    fun getLock(id: String): LiveData<LockEntity> = lockDao.getSavedLock(id)

    suspend fun addLockToHouse(requestBody: AddLockToHouseRequest) = api.addLockToHouse(requestBody)

    suspend fun addLockToHouse(houseId: String, requestBody: AddLockToHouseRequest) = api.addLockToHouse(houseId, requestBody)

    /**
     * Without a remote device no request is made, and a Failure is returned.
     */
    suspend fun checkRemoteFirmwareUpdate(lock: Lock): AuResult<FirmwareUpdateResponse> = if (lock.hasRemoteDevice()) api.checkRemoteLockFirmwareUpdate(lock.remoteDevice.type, lock.id) else {
        AuResult.Failure(IllegalArgumentException("Lock has no remote device"))
    }


}
