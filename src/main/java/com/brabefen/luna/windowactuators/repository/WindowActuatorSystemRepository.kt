/*
 * Keeps an in-memory map of window actuator systems that mirrors the local database. The map is
 * filled when the repository is built and refreshed whenever a system is fetched from the server.
 * Most methods call the API client inside withContext on the injected dispatcher and return
 * AuResult. Fetch-and-update paths store rule rows, guest user rows and then the system row before
 * updating the map. Deletion paths clear map entries before database rows, and the bulk delete
 * also removes hub, actuator, remote and capability data through the sibling repositories. Rx
 * variants wrap the suspend functions with rxSingle, and two listeners wait up to 45 seconds on a
 * system's data stream channel for one matching event.
 */
package com.brabefen.luna.windowactuators.repository

import android.text.TextUtils
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.database.ModelDatabase
import com.brabefen.luna.database.windowactuator.WindowActuatorSystemDao
import com.brabefen.luna.database.windowactuator.WindowActuatorSystemEntity
import com.brabefen.luna.model.House
import com.brabefen.luna.model.SuccessResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.RuleData
import com.brabefen.luna.model.intermediary.UserData
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.isAllSuccessful
import com.brabefen.luna.utils.isSuccessFul
import com.brabefen.luna.wifi.setup.push.impl.ap.PublicKeyData
import com.brabefen.luna.windowactuators.model.WAActionType
import com.brabefen.luna.windowactuators.model.WAHubProvisionData
import com.brabefen.luna.windowactuators.model.WAHubRegistrationData
import com.brabefen.luna.windowactuators.model.WAOperation
import com.brabefen.luna.windowactuators.model.WAOperationResult
import com.brabefen.luna.windowactuators.model.WindowActuatorDevicesResponse
import com.brabefen.luna.windowactuators.model.WindowActuatorLockResponse
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.brabefen.luna.windowactuators.model.WindowActuatorSystemResponse
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorAccountSettings
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorStatusType
import com.brabefen.luna.windowactuators.model.request.WAHubRegistrationRequest
import com.brabefen.luna.windowactuators.model.request.WAOperationRequest
import com.brabefen.luna.windowactuators.model.setup.RegistrableDevicesInfo
import com.brabefen.luna.windowactuators.model.setup.WASystemData
import com.raizlabs.android.dbflow.config.FlowManager
import com.raizlabs.android.dbflow.structure.database.transaction.FastStoreModelTransaction
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.rx2.rxSingle
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Every withContext in the class switches to defaultDispatcher, which defaults to Dispatchers.IO;
 * methods without withContext run their API and database work on the caller's context.
 */
class WindowActuatorSystemRepository @Inject constructor(
    dao: WindowActuatorSystemDao,
    private val brabeFenAPIClientWrapper: BrabeFenAPIClientWrapper,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val mHouseRepository: HouseRepository,
    private val hubRepository: WindowActuatorHubRepository,
    private val remoteRepository: WindowActuatorRemoteRepository,
    private val actuatorRepository: WindowActuatorActuatorRepository,
    private val hubCapabilitiesRepository: WindowActuatorHubCapabilitiesRepository,
    private val dataStream: RxDataStreamMediator
) {

    private val systemDao: WindowActuatorSystemDao = dao
    /**
     * Keyed by systemId and shared by every read below. getSystemFromDb and the other lookups read
     * only this map, never the DAO, so a system is visible only after it has been put here. A
     * ConcurrentHashMap lets coroutines on different threads read and write it without extra
     * locking.
     */
    private val systemCache: MutableMap<String, WindowActuatorSystem> = ConcurrentHashMap()

    init {
        // blockingGet makes the constructing thread wait for the database read, so the map is
        // complete before any method can be called.
        val savedSystem = rxSingle { systemDao.getAllWindowActuatorSystems() }.blockingGet()
        savedSystem.forEach {
            // Each stored entity is wrapped in the model type; if two rows shared a systemId, the
            // later one would replace the earlier in the map.
            systemCache[it.systemId] = WindowActuatorSystem(it)
        }
    }

    // A null entity removes the system; otherwise it is saved and the cache is refreshed from the database.
    private suspend fun saveOrRemoveSystemEntity(windowActuatorSystemEntity: WindowActuatorSystemEntity?, waSystemId: String) {
        if (windowActuatorSystemEntity == null) {
            // A null entity means the system should no longer exist locally, so its map entry and
            // row are dropped instead of saved.
            deleteSystemDbAndCache(waSystemId)
        } else {
            systemDao.saveWindowActuatorSystem(windowActuatorSystemEntity)
            // Reading the row back keeps the cached object equal to what the database actually
            // holds; if the read returns null, the entity that was just passed in is cached
            // instead.
            val newData = systemDao.getWindowActuatorSystem(waSystemId)
            if (newData != null) {
                systemCache[waSystemId] = WindowActuatorSystem(newData)
            } else {
                systemCache[waSystemId] = WindowActuatorSystem(windowActuatorSystemEntity)
            }
        }
    }

    /**
     * Writes the three registration columns to the row first, then patches the cached object in
     * place. If the system is not in the map, only the database changes. Null arguments are
     * written as given.
     */
    private suspend fun updateHubRegistrationInfo(systemId: String, pubSubChannel: String?, ratchet: String?, provisionKey: String?) =
        withContext(defaultDispatcher) {
            systemDao.updateHubRegistrationInfoWithSystemId(systemId, pubSubChannel, ratchet, provisionKey)
            systemCache[systemId]?.let {
                it.pubSubChannel = pubSubChannel
                it.ratchet = ratchet
                it.provisionKey = provisionKey
            }
        }

    /**
     * Passes the request straight to the API client; neither the map nor the database is changed
     * here.
     */
    suspend fun connectLockToSystem(systemId: String, lockSerialNumber: String): AuResult<SuccessResponse> {
        return withContext(defaultDispatcher) {
            return@withContext brabeFenAPIClientWrapper.connectLockToSystem(systemId, lockSerialNumber)
        }
    }

    suspend fun disconnectLockToSystem(systemId: String, lockSerialNumber: String): AuResult<SuccessResponse> {
        return withContext(defaultDispatcher) {
            return@withContext brabeFenAPIClientWrapper.disconnectLockToSystem(systemId, lockSerialNumber)
        }
    }

    /**
     * The server's list of devices that can be registered to the system; nothing is cached.
     */
    suspend fun findWADevice(systemId: String): AuResult<RegistrableDevicesInfo> {
        return withContext(defaultDispatcher) {
            brabeFenAPIClientWrapper.findWADevice(systemId)
        }
    }

    /** The user's account settings of the system (whether to indicate OTA updates). */
    suspend fun getAccountSettings(systemId: String): AuResult<WindowActuatorAccountSettings> =
        withContext(defaultDispatcher) { brabeFenAPIClientWrapper.getWaAccountSettings(systemId) }

    /** The locks connected to the system. */
    suspend fun getConnectedLocks(systemId: String): AuResult<List<WindowActuatorLockResponse>> =
        withContext(defaultDispatcher) { brabeFenAPIClientWrapper.getWaLocks(systemId) }

    /**
     * Returns the server's system list as is, without adding anything to the map.
     */
    suspend fun getWaSystems(): AuResult<List<WASystemData>> {
        return withContext(defaultDispatcher) {
            return@withContext brabeFenAPIClientWrapper.getWaSystems()
        }
    }

    suspend fun getAllWindowActuatorDevices(systemId: String): AuResult<WindowActuatorDevicesResponse> {
        return withContext(defaultDispatcher) {
            return@withContext brabeFenAPIClientWrapper.getWindowActuatorDevices(systemId)
        }
    }

    /**
     * Runs on the caller's context because it has no withContext. On Failure nothing local changes
     * and the error is passed through. On Success the returned object is the one built from the
     * response, not the one read back from the database.
     */
    suspend fun getSystemFromApiAndUpdate(waSystemId: String): AuResult<WindowActuatorSystem> {
        return when (val systemResponse = getSystemInfoFromAPI(waSystemId)) {
            is AuResult.Failure -> {
                AuResult.Failure(systemResponse.error)
            }
            is AuResult.Success -> {
                val windowActuatorSystem = WindowActuatorSystem(systemResponse.value)
                val newData = WindowActuatorSystemEntity(windowActuatorSystem)
                // Rule rows and guest user rows are stored before the system row, and all three
                // writes finish before Success is returned.
                updateRuleDataToDB(windowActuatorSystem)
                updateUserData(windowActuatorSystem)
                saveOrRemoveSystemEntity(newData, waSystemId)
                AuResult.Success(windowActuatorSystem)
            }
        }
    }

    /**
     * Fetches provisioning data, stores it in the row and the map, then reads the row back so the
     * result reflects stored values with nulls turned into empty strings. An API Failure returns
     * early without touching storage.
     */
    suspend fun getProvisionInfoFromAPIAndUpdate(systemId: String, serialNumber: String): AuResult<WAHubProvisionData> {
        return withContext(defaultDispatcher) {
            when (val provisionResult = fetchHubProvisionInfo(systemId, serialNumber)) {
                is AuResult.Failure -> return@withContext AuResult.Failure(provisionResult.error)
                is AuResult.Success -> {
                    updateHubRegistrationInfo(
                        systemId,
                        provisionResult.value.pubSubChannel,
                        provisionResult.value.ratchet,
                        provisionResult.value.provisionKey
                    )
                }
            }
            // If the system was never saved locally, there is no row to update or read, so the
            // call reports Failure even though the API call succeeded.
            val entity = systemDao.getWindowActuatorSystem(systemId)
            if (entity != null) {
                LOG.info("SN: $serialNumber provision api update success")
                AuResult.Success(
                    WAHubProvisionData(
                        entity.pubSubChannel ?: "",
                        entity.ratchet ?: "",
                        entity.provisionKey ?: ""
                    )
                )
            } else {
                AuResult.Failure(Throwable("can not get window data from getProvisionInfoFromAPIAndUpdate"))
            }
        }
    }

    suspend fun updateRemotesAndActuators(systemId: String): AuResult<Unit> {
        return withContext(defaultDispatcher) {
            // The two fetches run concurrently as children of this scope; if either throws,
            // awaitAll cancels the other and rethrows.
            val requestListResult = listOf(
                async { remoteRepository.getWindowActuatorRemoteAndUpdate(systemId) },
                async { actuatorRepository.getWindowActuatorAndUpdate(systemId) }
            ).awaitAll()
            // Only a combined outcome is reported; the individual errors are not carried into the
            // Failure.
            if (requestListResult.isAllSuccessful()) {
                AuResult.Success(Unit)
            } else {
                AuResult.Failure(Throwable("Update Remotes and Actuators with error"))
            }
        }
    }

    suspend fun updateWindowSystemWithProvisionData(
        hubEventData: WAHubRegistrationData,
        actuatorSystemIds: String
    ): AuResult<Unit> {
        return withContext(defaultDispatcher) {
            // Refreshes the system first, so its row and its map entry exist before the
            // registration fields are written to them; a Failure stops before any hub data
            // changes.
            val systemResult = getSystemFromApiAndUpdate(hubEventData.systemId)
            if (systemResult is AuResult.Failure) {
                return@withContext AuResult.Failure(systemResult.error)
            }

            // Applied after the refresh, so the freshly saved row and the new cached object both
            // receive these values.
            updateHubRegistrationInfo(hubEventData.systemId, hubEventData.pubSubChannel, hubEventData.ratchet, hubEventData.provisionKey)

            // Remotes use the whole registration event, while actuators receive only the
            // actuatorSystemIds string; both run concurrently, like in updateRemotesAndActuators.
            val requestListResult = listOf(
                async { remoteRepository.updateRemotesWithProvision(hubEventData) },
                async { actuatorRepository.updateActuatorsWithProvision(actuatorSystemIds) }
            ).awaitAll()
            if (requestListResult.isAllSuccessful()) {
                AuResult.Success(Unit)
            } else {
                AuResult.Failure(Throwable("Update Window System with error"))
            }
        }
    }

    fun getSystemFromDb(waSystemId: String): WindowActuatorSystem? {
        // Despite the name, this reads only the in-memory map and returns null for any id that is
        // not cached.
        return if (systemCache.containsKey(waSystemId)) systemCache[waSystemId] else null
    }

    suspend fun getAllSystemDataFromApiAndUpdate(systemId: String): AuResult<WindowActuatorSystem> {
        // The hub is fetched first because the capabilities lookup needs the hub's serial number
        // from the stored hub record. The results of the hub, actuator and remote calls are
        // ignored; only the system refresh decides the returned result.
        hubRepository.getWindowActuatorHubAndUpdate(systemId)
        hubRepository.getHubFromDB(systemId)?.let { hub ->
            hub.serialNumber?.let {
                hubCapabilitiesRepository.update(it)
            }
        }
        actuatorRepository.getWindowActuatorAndUpdate(systemId)
        remoteRepository.getWindowActuatorRemoteAndUpdate(systemId)
        return getSystemFromApiAndUpdate(systemId)
    }

    fun getAllSystemDataFromApiAndUpdateRx(systemId: String): Single<AuResult<WindowActuatorSystem>> {
        // Lets RxJava callers run the full refresh; the work starts on subscription, not when this
        // method is called.
        return rxSingle { getAllSystemDataFromApiAndUpdate(systemId) }
    }

    suspend fun getBridgePublicKey(
            serialNumber: String
    ): AuResult<PublicKeyData> {
        return withContext(defaultDispatcher) {
            // Success is returned unchanged; a Failure is rebuilt with the same error.
            when (val result = fetchBridgePublicKey(serialNumber)) {
                is AuResult.Success -> result
                is AuResult.Failure -> AuResult.Failure(result.error)
            }
        }
    }

    suspend fun registerWaHub(
        postData: WAHubRegistrationRequest,
        systemId: String
    ): AuResult<WAHubRegistrationData> {
        return withContext(defaultDispatcher) {
            // Returns the server's registration data without storing anything locally.
            brabeFenAPIClientWrapper.registerWaHub(postData, systemId)
        }
    }

    suspend fun operateWADevices(
        waSystemId: String,
        operate: WAOperation, waSystemIds: List<String>,
        data: Any? = null
    ): AuResult<WAOperationResult> {
        return withContext(defaultDispatcher) {
            // Picks the server device type string for the operation. For example,
            // WA_OPERATE_GROUP_OPEN gives the literal "wa_group", and WA_OPERATE_LOCK_UNLOCK gives
            // the LOCK server string. This when and toActionTypeKey have no else branch, so a new
            // WAOperation value must be added to both for the code to compile.
            val deviceType = when (operate) {
                WAOperation.WA_HUB_FACTORY_RESET,
                WAOperation.WA_HUB_ENTER_SEARCH_MODE,
                WAOperation.WA_HUB_REGISTER_DEVICE -> {
                    AAEDeviceType.toServerString(AAEDeviceType.WINDOW_ACTUATOR_HUB)
                }
                WAOperation.WA_REMOTE_FACTORY_RESET -> {
                    AAEDeviceType.toServerString(AAEDeviceType.WINDOW_ACTUATOR_REMOTE)
                }
                WAOperation.WA_ACTUATOR_FACTORY_RESET,
                WAOperation.WA_OPERATE_OPEN,
                WAOperation.WA_OPERATE_CLOSE,
                WAOperation.WA_OPERATE_HALF,
                WAOperation.WA_OPERATE_VENT -> {
                    AAEDeviceType.toServerString(AAEDeviceType.WINDOW_ACTUATOR_WA)
                }
                WAOperation.WA_OPERATE_GROUP_OPEN,
                WAOperation.WA_OPERATE_GROUP_CLOSE,
                WAOperation.WA_OPERATE_GROUP_HALF,
                WAOperation.WA_OPERATE_GROUP_VENT -> {
                    "wa_group"
                }
                WAOperation.WA_OPERATE_LOCK_STATUS,
                WAOperation.WA_OPERATE_LOCK_LOCK,
                WAOperation.WA_OPERATE_LOCK_UNLOCK,
                WAOperation.WA_OPERATE_LOCK_UNLATCH,
                WAOperation.WA_OPERATE_LOCK_SECURE,
                WAOperation.WA_OPERATE_LOCK_CALIBRATE,
                WAOperation.WA_OPERATE_LOCK_DISABLE_HOMEKIT,
                WAOperation.WA_OPERATE_LOCK_REBOOT_LOCK,
                WAOperation.WA_OPERATE_LOCK_TELEMETRY-> {
                    AAEDeviceType.toServerString(AAEDeviceType.LOCK)
                }
            }
            // waSystemIds names the target devices, operate supplies the action key, and data is
            // forwarded untouched, so null is allowed.
            val request = WAOperationRequest(deviceType, waSystemIds, operate.toActionTypeKey(), data)
            brabeFenAPIClientWrapper.operateWADevices(waSystemId, request)
        }
    }

    fun hubOnly(systemId: String): Boolean {
        // Checks only locally stored actuators and remotes; true when the system has neither.
        return actuatorRepository.getActuatorsFromDB(systemId).isEmpty() && remoteRepository.getRemoteListFromDb(systemId).isEmpty()
    }

    suspend fun deleteSystemByHouseId(houseId: String) {
        withContext(defaultDispatcher) {
            // filter copies the matching entries, so removing keys while iterating that copy does
            // not change the map being walked.
            systemCache.filter { it.value.houseId == houseId }.forEach { (key, _) ->
                systemCache.remove(key)
            }
            systemDao.deleteSystemByHouseId(houseId)
        }
    }

    /**
     * Runs on the caller's context. A map entry is removed only when both its houseId and its
     * systemId match.
     */
    suspend fun deleteAllSystemDataBySystemIdsAndHouseId(waSystemIds: List<String>, houseId: String) {
        systemCache.filter {
            it.value.houseId == houseId && waSystemIds.contains(it.key)
        }.forEach { (key, _) ->
            systemCache.remove(key)
        }

        // The system rows go first; the hub, actuator and remote data are then removed one system
        // at a time.
        systemDao.deleteSystemBySystemIdsAndHouseId(waSystemIds, houseId)

        waSystemIds.forEach { systemId ->
            hubRepository.getHubFromDB(systemId)?.let { hub ->
                hub.serialNumber?.let {
                    // Capabilities are deleted before the hub, because the hub record holds the
                    // serial number needed to find them.
                    hubCapabilitiesRepository.deleteLocalCapabilities(it)
                }
            }
            hubRepository.deleteWindowActuatorHub(systemId)
            actuatorRepository.deleteWindowActuator(systemId)
            remoteRepository.deleteWindowActuatorRemote(systemId)
        }
    }

    fun deleteAllSystemDataBySystemIdsAndHouseIdRx(waSystemIds: List<String>, houseId: String): Single<Unit> {
        // Wraps the suspend delete for RxJava callers; it emits Unit when everything is done.
        return rxSingle {
            deleteAllSystemDataBySystemIdsAndHouseId(waSystemIds, houseId)
        }
    }

    suspend fun deleteSystemDbAndCache(systemId: String) {
        // filter copies the matching entries before anything is removed, so the map is not changed
        // while it is being walked.
        systemCache.filter { it.key == systemId }.forEach { (key, _) ->
            systemCache.remove(key)
            systemDao.deleteSystemBySystemId(systemId)
        }
    }

    fun getSystemFromDbByDeviceSerialNumber(serialNumber: String, deviceType: AAEDeviceType): WindowActuatorSystem? {
        // Each sibling repository maps the serial number to its stored device, and that device's
        // systemId is then looked up in the map. The inner return exits the function directly; the
        // null after each let covers a missing device or a missing systemId.
        // WINDOW_ACTUATOR_SYSTEM matches the system's own serial number, and any other type, such
        // as LOCK, gives null.
        return when (deviceType) {
            AAEDeviceType.WINDOW_ACTUATOR_REMOTE -> {
                remoteRepository.getRemoteFromDbBySerialNumber(serialNumber)?.systemId?.let {
                    return getSystemFromDb(it)
                }
                null
            }
            AAEDeviceType.WINDOW_ACTUATOR_HUB -> {
                hubRepository.getHubFromDbBySerialNumber(serialNumber)?.systemId?.let {
                    return getSystemFromDb(it)
                }
                null
            }
            AAEDeviceType.WINDOW_ACTUATOR_WA -> {
                actuatorRepository.getActuatorFromDbBySerialNumber(serialNumber)?.systemId?.let {
                    return getSystemFromDb(it)
                }
                null
            }
            AAEDeviceType.WINDOW_ACTUATOR_SYSTEM -> {
                systemCache.values.firstOrNull { it.serialNumber == serialNumber}
            }
            else -> {
                null
            }
        }
    }

    fun getWaSystemFromDBs(): List<WindowActuatorSystem> {
        // Returns a snapshot copy, so later map changes do not affect the caller's list; the order
        // of the entries is not defined.
        val winSystems = if (systemCache.isNotEmpty()) {
            systemCache.values.toList()
        } else {
            emptyList()
        }
        return winSystems
    }

    fun getSystemListFromDbByHouseId(houseId: String): List<WindowActuatorSystem> {
        // Reads only the map, so systems that are not loaded yet are not included.
        return systemCache.values.filter { houseId == it.houseId }
    }

    suspend fun inviteUserToWindowSystem(systemId: String, waRule: Rule?, userId: String, fullName: String, userType: String): AuResult<Unit> {
        // The invitation is sent to the server only; users and rules change locally when the
        // system is next refreshed through getSystemFromApiAndUpdate.
        return brabeFenAPIClientWrapper.inviteUserToWindowSystem(systemId, waRule, fullName, userId, userType)
    }

    suspend fun removeUserFromWindowSystem(systemId: String, userId: String): Boolean {
        val operationResult =  brabeFenAPIClientWrapper.deleteUserInWindowSystem(systemId, userId)
        // Reduces the result to a Boolean, dropping the error.
        return operationResult.isSuccessFul()
    }

    // hub data listen
    suspend fun checkOperationResult(systemId: String, type: WindowActuatorStatusType?): AuResult<Boolean> {
        // The system must be cached, because the data stream channel is looked up from the system
        // object.
        val system = getSystemFromDb(systemId) ?: return AuResult.Failure(Error("can not find window system by $systemId"))
        return try {
            // Takes the first actuatorStatusChanged event, waiting at most 45 seconds. A timeout,
            // or an event without currentState, throws from await and becomes a Failure in the
            // catch below.
            AuResult.Success(dataStream.getChannel(system)
                .filter { json -> json.has("event") && json.get("event").asString == "actuatorStatusChanged" }
                .firstElement().timeout(45, TimeUnit.SECONDS)
                .flatMapSingle { json ->
                    if (json.has("currentState")) {
                        // A reported state different from the expected type gives Success(false),
                        // not Failure.
                        Single.just(type == WindowActuatorStatusType.fromString(json.get("currentState").asString))
                    } else {
                        Single.error<Boolean>(Exception("window system have not currentState"))
                    }
                }
                .await()
            )
        } catch (e: Exception) {
            LOG.error("error, ${e.message}")
            AuResult.Failure(e)
        }
    }

    // remote and actuator data listen
    suspend fun checkResetResult(systemId: String): AuResult<Boolean> {
        // Same lookup and waiting rules as checkOperationResult, but for factory reset reports.
        val system = getSystemFromDb(systemId) ?: return AuResult.Failure(Error("can not find window system by $systemId"))
        return try {
            AuResult.Success(
                dataStream.getChannel(system)
                    .filter { json -> json.has("event") && json.get("event").asString == "waSystemAccessoryFactoryResetReport" }
                    .firstElement().timeout(45, TimeUnit.SECONDS)
                    .flatMapSingle { json ->
                        if (json.has("success")) {
                            // The device's own success flag becomes the result, so a reported
                            // failure is Success(false).
                            Single.just(json.get("success").asBoolean)
                        } else {
                            Single.error<Boolean>(Exception("We don't know if window actuator factory rest is successful"))
                        }
                    }
                    .await()
            )
        } catch (e: Exception) {
            LOG.error("error, ${e.message}")
            AuResult.Failure(e)
        }
    }

    fun updateWASystemsOfHouse(house: House): Single<List<WindowActuatorSystem>> {
        // Each system of the house is refreshed through refreshDeviceInfo. retry(2) resubscribes
        // after an error up to twice, so each system gets up to three attempts. The resulting map
        // is stored on the house, and its values are returned as a list.
        return mHouseRepository.refreshDeviceInfo(house.houseWaSystems()) { waSystem ->
            updateWindowSystemInfo(waSystem).retry(2)
        }.map { map ->
            house.setWindowActuatorMap(map)
            ArrayList(map.values)
        }
    }

    fun updateWindowSystemInfo(waSystem: WindowActuatorSystem): Single<WindowActuatorSystem?> {
        // Both overloads refresh by system id through updateSystemInfoRx.
        return updateSystemInfoRx(waSystem.systemId)
    }

    fun updateWindowSystemInfo(systemId: String): Single<WindowActuatorSystem?> {
        return updateSystemInfoRx(systemId)
    }

    private suspend fun getSystemInfoFromAPI(systemId: String): AuResult<WindowActuatorSystemResponse> {
        // This and the two fetch helpers below do not switch dispatcher; they run on whatever
        // context their caller provides.
        return brabeFenAPIClientWrapper.getWaSystemInfo(systemId)
    }

    private suspend fun fetchHubProvisionInfo(systemId: String, serialNumber: String): AuResult<WAHubProvisionData> {
        return brabeFenAPIClientWrapper.getHubProvisionInfo(systemId, serialNumber)
    }

    private suspend fun fetchBridgePublicKey(serialNumber: String): AuResult<PublicKeyData> {
        return brabeFenAPIClientWrapper.getBridgePublicKeyResult(serialNumber)
    }

    private fun updateSystemInfoRx(systemId: String): Single<WindowActuatorSystem?> {
        // rxSingle starts the refresh on subscription, so each retry runs
        // getSystemFromApiAndUpdate again, including its database writes.
        return rxSingle { getSystemFromApiAndUpdate(systemId) }
            .map {
                // Success maps to the system, and Failure maps to null with its error discarded.
                when (it) {
                    is AuResult.Success -> it.value
                    is AuResult.Failure -> null
                }
            }
    }

    @Deprecated("Use coroutine version inviteUserToWindowSystem")
    fun inviteUserToWindowSystemRx(systemId: String, waRule: Rule?, userId: String, fullName: String, userType: String): Single<Boolean> {
        // The try covers only building the Single; errors raised while it runs reach the
        // subscriber instead. Any AuResult.Failure is emitted as false.
        try {
            return rxSingle { inviteUserToWindowSystem(systemId, waRule, userId, fullName, userType) }
                .map {
                    when (it) {
                        is AuResult.Success -> true
                        is AuResult.Failure -> false
                    }
                }
        } catch (e: Exception) {
            LOG.error("updateUserRoleForDevice error:$e")
            return Single.error(e)
        }
    }

    @Deprecated("Use coroutine version removeUserFromWindowSystem")
    fun removeUserFromWindowSystemRx(systemId: String, userId: String): Single<Boolean> {
        try {
            // Calls the API client directly instead of removeUserFromWindowSystem, with the same
            // Boolean mapping.
            return rxSingle { brabeFenAPIClientWrapper.deleteUserInWindowSystem(systemId, userId) }
                .map {
                    when (it) {
                        is AuResult.Success -> true
                        is AuResult.Failure -> false
                    }
                }
        } catch (e: Exception) {
            LOG.error("updateUserRoleForDevice error:$e")
            return Single.error(e)
        }
    }

    private fun WAOperation.toActionTypeKey() : String {
        // All three factory reset operations share the reset key; the device type chosen in
        // operateWADevices tells the server which kind of device to reset.
        return when (this) {
            WAOperation.WA_HUB_FACTORY_RESET, WAOperation.WA_ACTUATOR_FACTORY_RESET, WAOperation.WA_REMOTE_FACTORY_RESET -> {
                WAActionType.ACTION_TYPE_RESET.key
            }
            WAOperation.WA_HUB_ENTER_SEARCH_MODE -> {
                WAActionType.ACTION_TYPE_SEARCH.key
            }
            WAOperation.WA_HUB_REGISTER_DEVICE -> {
                WAActionType.ACTION_TYPE_ASSOCIATE.key
            }
            WAOperation.WA_OPERATE_OPEN -> {
                WAActionType.ACTION_TYPE_OPEN.key
            }
            WAOperation.WA_OPERATE_CLOSE -> {
                WAActionType.ACTION_TYPE_CLOSE.key
            }
            WAOperation.WA_OPERATE_HALF -> {
                WAActionType.ACTION_TYPE_HALF.key
            }
            WAOperation.WA_OPERATE_VENT -> {
                WAActionType.ACTION_TYPE_VENT.key
            }
            WAOperation.WA_OPERATE_GROUP_OPEN -> {
                WAActionType.ACTION_TYPE_GROUP_OPEN.key
            }
            WAOperation.WA_OPERATE_GROUP_CLOSE -> {
                WAActionType.ACTION_TYPE_GROUP_CLOSE.key
            }
            WAOperation.WA_OPERATE_GROUP_HALF -> {
                WAActionType.ACTION_TYPE_GROUP_HALF.key
            }
            WAOperation.WA_OPERATE_GROUP_VENT -> {
                WAActionType.ACTION_TYPE_GROUP_VENT.key
            }
            WAOperation.WA_OPERATE_LOCK_LOCK -> {
                WAActionType.ACTION_TYPE_LOCK_LOCK.key
            }
            WAOperation.WA_OPERATE_LOCK_UNLOCK -> {
                WAActionType.ACTION_TYPE_LOCK_UNLOCK.key
            }
            WAOperation.WA_OPERATE_LOCK_UNLATCH -> {
                WAActionType.ACTION_TYPE_LOCK_UNLATCH.key
            }
            WAOperation.WA_OPERATE_LOCK_SECURE-> {
                WAActionType.ACTION_TYPE_LOCK_SECURE.key
            }
            WAOperation.WA_OPERATE_LOCK_CALIBRATE -> {
                WAActionType.ACTION_TYPE_LOCK_CALIBRATE.key
            }
            WAOperation.WA_OPERATE_LOCK_DISABLE_HOMEKIT -> {
                WAActionType.ACTION_TYPE_LOCK_DISABLE_HOMEKIT.key
            }
            WAOperation.WA_OPERATE_LOCK_REBOOT_LOCK -> {
                WAActionType.ACTION_TYPE_LOCK_REBOOT_LOCK.key
            }
            WAOperation.WA_OPERATE_LOCK_TELEMETRY -> {
                WAActionType.ACTION_TYPE_LOCK_TELEMETRY.key
            }
            WAOperation.WA_OPERATE_LOCK_STATUS -> {
                WAActionType.ACTION_TYPE_LOCK_STATUS.key
            }
        }
    }

    // rule data
    fun parseUserDataOfRule(
        user: User,
        windowActuatorSystem: WindowActuatorSystem
    ): ArrayList<String> {
        // Returns the rule IDs that apply to this user in this system, or an empty list when none
        // match.
        val rulesIDs = arrayListOf<String>()
        if (user.isInvitation) {
            val invitations = windowActuatorSystem.invitations
            if (invitations.isNotEmpty()) {
                invitations.firstOrNull {
                    // An invited user is matched by a non-empty phone number contained in the
                    // invitation identifier. Only the first match counts, and a match whose rule
                    // is "always" adds nothing.
                    !TextUtils.isEmpty(user.phoneNumber) && it.identifier.contains(user.phoneNumber) && it.rule != "always"
                }?.let {
                    rulesIDs.add(it.rule)
                }
            } else {
                LOG.info("response of window actuator not include invitations")
            }
        } else {
            val users = windowActuatorSystem.users
            if (users.isNotEmpty()) {
                // A registered user is matched by UserID, and all of that user's rule IDs are
                // taken.
                users.entries.firstOrNull { it.value.UserID == user.userID }
                    ?.value
                    ?.let { rulesIDs.addAll(it.rules) }
            } else {
                LOG.info("user is not invitation or response of window actuator not include users")
            }
        }
        return rulesIDs
    }

    fun updateRuleDataToDB(windowActuatorSystem: WindowActuatorSystem) {
        val accessRules = windowActuatorSystem.accessRules
        // Each access rule becomes a RuleData and all are saved in one transaction on the calling
        // thread. Rules missing from the response are not deleted.
        accessRules.entries.map { RuleData(it.value) }.run {
            val transaction = FastStoreModelTransaction.saveBuilder(
                FlowManager.getModelAdapter(RuleData::class.java)
            ).addAll(this).build()
            val database = FlowManager.getDatabase(ModelDatabase::class.java)
            database.executeTransaction(transaction)
        }
    }

    fun updateUserData(windowActuatorSystem: WindowActuatorSystem) {
        val users = windowActuatorSystem.allGuestUsers.map {
            // A user with no stored row is built fresh from the response and gets no rules set
            // here. A stored row keeps its email and phone unless the response has non-empty
            // values, and its window actuator rules are recomputed.
            val entity = UserData.fromDB(it.userID)
            if (entity == null) {
                UserData(it)
            } else {
                if (!TextUtils.isEmpty(it.email)) {
                    entity.email = it.email
                }
                if (!TextUtils.isEmpty(it.phoneNumber)) {
                    entity.phone = it.phoneNumber
                }
                entity.setWindowActuatorRules(
                    parseUserDataOfRule(it, windowActuatorSystem),
                    windowActuatorSystem
                )
                entity
            }
        }
        // All guest users are saved in one transaction on the calling thread, so an empty guest
        // list saves nothing.
        val transaction = FastStoreModelTransaction.saveBuilder(
            FlowManager.getModelAdapter(UserData::class.java)
        ).addAll(users).build()
        val database = FlowManager.getDatabase(ModelDatabase::class.java)
        database.executeTransaction(transaction)
    }

    companion object {
        /**
         * The logger is named after the class's simple name.
         */
        val LOG: Logger = LoggerFactory.getLogger(WindowActuatorSystemRepository::class.simpleName)
    }
}
