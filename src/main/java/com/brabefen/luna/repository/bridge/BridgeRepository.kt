package com.brabefen.luna.repository.bridge

import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.model.intermediary.BridgeData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.wifi.setup.model.BridgeModel
import com.google.common.annotations.VisibleForTesting
import com.raizlabs.android.dbflow.config.FlowManager
import com.raizlabs.android.dbflow.sql.language.SQLite
import com.raizlabs.android.dbflow.sql.language.Select
import io.reactivex.Single
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.rx2.rxSingle
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BridgeRepository @Inject constructor(
    private val brabeFenAPIClientWrapper: BrabeFenAPIClientWrapper,

    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.IO,

    private val bridgeCapabilitiesRepository: BridgeCapabilitiesRepository

) {

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(BridgeRepository::class.simpleName)
    }

    private val localStore = BridgeLocal()

    private val remoteStore = BridgeRemote(brabeFenAPIClientWrapper)

    /**
     * Bridges cached in memory, loaded from the db on first access.
     */
    private val cachedBridges: MutableMap<String, Bridge> by lazy {
        // Rows are keyed by bridgeID here, while cacheBridge keys by bridge.id. Lookups by bridge
        // ID depend on the two matching.
        selectQuery.from(BridgeData::class.java).queryList().map {
            it.bridgeID to Bridge(it)
        }.toMap().toMutableMap()
    }

    @Deprecated("delete bridge for java code", replaceWith = ReplaceWith("rxSingle { disconnectBridgeAndUpdate(lock, bridgeID) }", imports = arrayOf("kotlinx.coroutines.rx2.rxSingle")))
    fun disconnectBridgeAndUpdateRx(lock: Lock, bridgeID: String): Single<AuResult<Unit>> = rxSingle { disconnectBridgeAndUpdate(lock, bridgeID) }

    suspend fun disconnectBridgeAndUpdate(lock: Lock, bridgeID: String): AuResult<Unit> = when (val bridgeDeleteResult = remoteStore.disconnectBridgeSuspend(bridgeID)) {
        is AuResult.Success -> {
            // Local cleanup runs only after the server confirms the disconnect. With a non-null
            // lock and null bridge, update always returns Success, so ignoring its result loses
            // nothing.
            update(lock, null)
            AuResult.Success(Unit)
        }
        is AuResult.Failure -> {
            LOG.error("disconnect bridge error ${bridgeDeleteResult.error}")
            AuResult.Failure(bridgeDeleteResult.error)
        }
    }

    @Deprecated("update bridge for java code", replaceWith = ReplaceWith("rxSingle { update(lock, bridge) }", imports = arrayOf("kotlinx.coroutines.rx2.rxSingle")))
    fun updateRx(lock: Lock?, bridge: Bridge?) = rxSingle { update(lock, bridge) }

    suspend fun update(lock: Lock?, bridge: Bridge?): AuResult<Unit> {
        LOG.debug("begin update bridge")

        // A null lock is the only case that fails before any cache or db change.
        if (lock == null) {
            LOG.error("update bridge, but lock is null")
            return AuResult.Failure(Error("lock is null"))
        }

        if (bridge == null) {
            // Clears capabilities and links only if the lock had a bridge. With no bridge this
            // still returns Success.
            lock.bridge?.let {
                bridgeCapabilitiesRepository.deleteBridgeCapabilities(it.serial)
                deleteBridgeFromLock(lock)
                lock.bridge = null

            }
            return AuResult.Success(Unit)
        }

        // cache new info
        cacheBridge(bridge)

        val getBridgeCapabilityResult = bridgeCapabilitiesRepository.getBridgeCapabilitiesAndUpdate(bridge.serial)
        when (getBridgeCapabilityResult) {
            is AuResult.Success -> {
                LOG.info("update bridge capability success")
                return getBridgeCapabilityResult
            }

            is AuResult.Failure -> {
                LOG.error("update bridge with bridge id ${bridge.id} capability fail")
                // After a capability failure, this lock is detached from every cached bridge. The
                // bridge just cached is deleted if this was its only lock.
                deleteBridgeFromLock(lock)
                return getBridgeCapabilityResult
            }
        }
    }

    /**
     * Delete bridge from lock
     *
     * @param lock Associated Lock.
     */
    fun deleteBridgeFromLock(lock: Lock): Unit = synchronized(this) {
        LOG.debug("delete bridge from lock")
        // for each bridge find any with this lock id in its list
        val found = cachedBridges.filter { (_, bridge) ->
            bridge.lockIds.contains(lock.id)
        }
        // then for those that have this lock plus other locks delete the lock from its list.  For those that have only this lock, delete them from the db
        found.forEach { (bridgeID, bridge) ->
            // if multiple locks on same bridge then update the bridge locks and delete the lock
            if (bridge.lockIds.size > 1) {
                // Drops this lock from the bridge's list and then runs the whole scan again. The
                // monitor is reentrant, so the nested call does not block. The bridge no longer
                // lists the lock, so that scan does not match it again.
                cachedBridges[bridgeID]?.lockIds?.remove(lock.id)
                localStore.saveBridge(bridge)
                deleteBridgeFromLock(lock)
                lock.bridge = null
            } else { // else delete the bridge from db
                cachedBridges.remove(bridgeID)
                FlowManager.getModelAdapter(BridgeData::class.java).delete(BridgeData(bridge))
            }
        }
    }

    /**
     * Get bridge from view caches
     *
     * @param bridgeID Connect(Bridge) ID
     * @return Connect(Bridge) if found
     */
    fun getBridgeByBridgeID(bridgeID: String?) = synchronized(this) {
        LOG.debug("get bridge by bridge id from cache")
        cachedBridges[bridgeID]
    }

    /**
     * Get bridge by lock id from view caches
     *
     * @param lockID LockID forwarded to the Connect(Bridge)
     * @return Connect(Bridge) with the LockID on the LockID set
     */
    fun getBridgeByLockID(lockID: String?) = if (lockID == null) {
        null
    } else {
        synchronized(this) {
            LOG.debug("get bridge by lock id from cache")
            val bridge = cachedBridges.filterValues { it.lockIds.contains(lockID) }.map { it.value }.firstOrNull()

            // swap a user facing lock to be position 0
            bridge?.let {
                // Moves the lock to index 0 of the cached bridge's own list, so later callers see
                // the new order too. Example: lockIds [A, B, C] looked up by B becomes [B, A, C].
                bridge.lockIds.remove(lockID)
                bridge.lockIds.add(0, lockID)
            }
            bridge
        }
    }

    /**
     * Get bridge by serial number from view caches
     *
     * @param serialNumber Connect(Bridge) serial number
     * @return Connect(Bridge) with serial number if found
     */
    fun getBridgeBySerialNumber(serialNumber: String) = synchronized(this) {
        LOG.debug("get bridge by serial number from cache")
        cachedBridges.values.find {
            it.serial == serialNumber
        }
    }

    /**
     * Add lock to Connect(Bridge) with given operator ID
     *
     * @param bridgeID Connect(Bridge) ID to update
     * @param lockId Lock ID to add
     * @return AuResult with Connect(Bridge) updated with new lock
     */
    suspend fun addLockToBridge(bridgeID: String, lockId: String): AuResult<Bridge> {
        // The cache is refreshed from the API only after the server accepts the new lock. On
        // failure the cache is left unchanged.
        val addLockResult = remoteStore.addLockToBridge(bridgeID, lockId)

        return when (addLockResult) {
            is AuResult.Success -> getBridgeInfSaveDB(bridgeID)
            is AuResult.Failure -> {
                LOG.error("add lock $lockId to $bridgeID fail ${addLockResult.error}")
                addLockResult
            }
        }
    }

    /**
     * Get Remote Data in dataResult with bridgeOperation
     *
     * @param lock Target lock
     * @param bridgeOperation operate command
     * @param keepAlive Keep alive
     * @param isSetup Is setup
     * @return AuResult(RemoteLockStatus)
     */
    suspend fun getBridgeRemoteData(
        lock: Lock,
        bridgeOperation: Bridge.BridgeOperation,
        keepAlive: Boolean,
        isSetup: Boolean
    ): AuResult<RemoteLockStatus> {
        return try {
            val lockId = lock.id
            // The catch below turns network errors into a Failure.
            val jsonObject = brabeFenAPIClientWrapper.sendRemoteCommandSync(
                lock,
                bridgeOperation,
                keepAlive,
                isSetup
            )
            AuResult.Success(RemoteLockStatus(lockId, jsonObject))
        } catch (e: Exception) {
            AuResult.Failure(e)
        }
    }

    /**
     * Create Bridge
     *
     * @param mfgBridgeId Manufacturer Bridge ID
     * @param lockId Lock ID
     * @param model Bridge Model
     * @return AuResult with Connect(Bridge) created
     */
    suspend fun createBridge(
        mfgBridgeId: String,
        lockId: String,
        model: BridgeModel
    ): AuResult<Bridge> {
        val createBridgeResult =
            remoteStore.createBridge(
                mfgBridgeId,
                lockId,
                model
            )
        return when (createBridgeResult) {
            is AuResult.Success -> {
                // The create response is used only for its ID. The cached copy comes from a fresh
                // fetch of that ID.
                getBridgeInfSaveDB(createBridgeResult.value.bridgeID)
            }

            is AuResult.Failure -> {
                LOG.error("create bridge error ${createBridgeResult.error}")
                createBridgeResult
            }
        }
    }

    /**
     * Deletes a lock from Connect(Bridge), then updates local caches with LocalBridge info
     *
     * @param bridgeID Connect(Bridge) ID to update
     * @param lockId Lock ID to delete from this Connect(Bridge)
     * @param lock Lock for this request
     * @return AuResult with Nothing
     */
    suspend fun deleteLockFromBridge(
        bridgeID: String,
        lockId: String,
        lock: Lock,
    ): AuResult<Unit> = when (val deleteLockResult = remoteStore.deleteLockFromBridge(bridgeID, lockId)) {
        is AuResult.Success -> {
            // Same as disconnect: local state changes only after the remote delete succeeds.
            update(lock, null)
            AuResult.Success(Unit)
        }

        is AuResult.Failure -> {
            LOG.error("delete lock $lockId from $bridgeID fail ${deleteLockResult.error}")
            deleteLockResult
        }
    }

    @Deprecated("get bridge for java code", replaceWith = ReplaceWith("rxSingle { getBridgeFromApi(bridgeID) }", imports = arrayOf("kotlinx.coroutines.rx2.rxSingle")))
    fun getBridgeFromApiRx(bridgeID: String): Single<Bridge> = rxSingle {
        fetchBridgeFromApi(bridgeID)
    }

    /**
     * Fetch bridge from remote then cache the info locally
     *
     * @param bridgeID Connect(Bridge) ID
     */
    suspend fun getBridgeInfSaveDB(bridgeID: String) = when (val getBridgeFromAPIResult = remoteStore.getBridgeFromAPI(bridgeID)) {
        is AuResult.Success -> {
            cacheBridge(getBridgeFromAPIResult.value)
            // This finds the entry only if the API bridge's id equals the requested bridgeID.
            // Otherwise the entry was stored under another key, and the Failure branch returns.
            val bridge = synchronized(this) { cachedBridges[bridgeID] }

            if (bridge != null) {
                // Online state is taken from the fresh API response, not from any older cached
                // value.
                bridge.isOnline = getBridgeFromAPIResult.value.isOnline
                AuResult.Success(bridge)
            } else {
                // in theory the bridge should've been added to the cache by now!
                AuResult.Failure(Error("cache not found"))
            }
        }

        is AuResult.Failure -> {
            LOG.error("get bridge info from api error ${getBridgeFromAPIResult.error}")
            getBridgeFromAPIResult
        }
    }

    /**
     * Return current bridge from remote
     *
     * @param bridgeID Connect(Bridge) ID
     * @return Bridge from remote
     */
    suspend fun fetchBridgeFromApi(bridgeID: String): Bridge = when (val getBridgeFromAPIResult = remoteStore.getBridgeFromAPI(bridgeID)) {
        is AuResult.Success -> {
            LOG.info("get bridge from remote success")
            getBridgeFromAPIResult.value
        }
        is AuResult.Failure -> {
            LOG.error("get bridge from remote error ${getBridgeFromAPIResult.error}")
            // Throws instead of returning a Failure, so the Rx wrapper sees the error as an
            // onError signal.
            throw getBridgeFromAPIResult.error
        }
    }


    @Deprecated("bridge online or not for java code")
    fun isBridgeOnlineRx(bridgeID: String) = rxSingle { isBridgeOnline(bridgeID) }.map { result ->
        when (result) {
            is AuResult.Success -> result.value
            is AuResult.Failure -> {
                LOG.error("get bridge status error ${result.error}")
                // Rethrowing makes the Single signal an error rather than emit a value.
                throw result.error
            }
        }
    }

    suspend fun isBridgeOnline(bridgeID: String) = remoteStore.isBridgeOnline(bridgeID)
    fun updateAllAsync() = rxSingle { syncBridges() }

    @FlowPreview
    @VisibleForTesting
    suspend fun syncBridges(): AuResult<List<Bridge>> {
        val bridgesResult = getBridgesFromApi()
        return syncRemoteBridges(bridgesResult)
    }

    /**
     * Runs the fetch on defaultDispatcher, which is Dispatchers.IO unless the constructor is given
     * another one.
     */
    suspend fun getBridgesFromApi(): AuResult<Map<String, Bridge>> = withContext(defaultDispatcher) {
        remoteStore.getBridgesFromAPI()
    }

    suspend fun syncRemoteBridges(bridgesResult: AuResult<Map<String, Bridge>>): AuResult<List<Bridge>> {
        LOG.info("Sync remote connects(bridges) - start")

        val bridgesMap = mutableMapOf<String, Bridge>()

        when (bridgesResult) {
            is AuResult.Success -> {
                bridgesMap.putAll(bridgesResult.value)
                LOG.info("Sync remote connects(bridges) step 1: get remote connects(bridges) success")
            }
            is AuResult.Failure -> {
                LOG.error("Sync remote connects(bridges) step 1: get remote connects(bridges) failure, error: ${bridgesResult.error}")
                // When the list fetch fails, nothing is cleared, so the existing cache and db rows
                // stay as they were.
                return bridgesResult
            }
        }

        LOG.info("Sync remote connects(bridges) step 2: Call the API request to cache the details of each individual Connects(Bridges)")

        // Update the capabilities of each remote bridge
        val bridges: MutableList<Pair<AuResult<Bridge>, Bridge>> =
            bridgesMap
                .values
                .map { bridge: Bridge ->
                    val updateBridgeCapabilityResult = updateBridgeCapability(bridge)
                    updateBridgeCapabilityResult to bridge
                }.toMutableList()

        // Drop bridges whose capability update failed
        bridges.removeAll { (bridgeResult, _) -> bridgeResult !is AuResult.Success }

        val updatedBridge: List<Bridge> = bridges.map { (_, bridge) -> bridge }

        LOG.info("Sync remote connects(bridges) step 3: save remote connects(bridges)")

        // Save the new bridges (overwriting all existing bridges in storage)
        replaceCache(updatedBridge)

        LOG.info("Sync remote connects(bridges) - All bridges are updated")

        return AuResult.Success(updatedBridge)
    }

    /**
     * Replace cache
     *
     * @param updatedBridge Updated Bridge to be cached
     */
    private fun replaceCache(updatedBridge: List<Bridge>) = synchronized(this) {
        // make sure we have the latest bridge info saved in the cache
        cachedBridges.clear()

        localStore.clear()
        updatedBridge.forEach { cacheBridge(it) }
    }

    /**
     * Cache bridge into view caches and save in the db.
     *
     * @param bridge Bridge to cache
     */
    private fun cacheBridge(bridge: Bridge): Unit = synchronized(this) {
        cachedBridges[bridge.id] = bridge
        localStore.saveBridge(bridge)
    }

    suspend fun updateBridgeCapability(bridge: Bridge): AuResult<Bridge> {

        LOG.debug("begin update bridge capability")

        // fetch the capabilities from the API
        val getBridgeCapabilitiesResult = bridgeCapabilitiesRepository.getBridgeCapabilitiesAndUpdate(bridge.serial)

        return when (getBridgeCapabilitiesResult) {
            is AuResult.Success -> {
                LOG.info("update bridge capability success")
                AuResult.Success(bridge)
            }
            is AuResult.Failure -> {
                LOG.error("update bridge with bridge id ${bridge.id} capability fail")
                getBridgeCapabilitiesResult
            }
        }
    }

    /**
     * Lazy, so it is built on first use. cachedBridges is also lazy and is first read after
     * construction, so the query always exists by then.
     */
    val selectQuery: Select by lazy {
        SQLite.select()
    }
}
