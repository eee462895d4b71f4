/*
 * Loads the current user's owned locks together with their door descriptions, groups them by house
 * name, and shows one access request. The user can approve that request with a chosen lock, deny
 * it or revoke it. Setup runs once in inited on the injected dispatcher: it resolves the user,
 * loads and groups the locks, then shows the request from the saved-state argument or fetches it
 * by id. Each action raises processingState while it runs. Approve, deny and revoke reload the
 * request afterwards, so accessRequestState and the lock selection follow the server's new status.
 * Because locks and mAccessRequestId are lateinit and set inside inited, members that read them
 * throw if called before inited has assigned them.
 */
package com.brabefen.luna.orchestra.v1.request

import android.app.Application
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.savedstate.SavedStateRegistryOwner
import com.brabefen.luna.analytics.AnalyticsLogger
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.orchestra.util.mapBoth
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestStatus
import com.brabefen.luna.orchestra.util.model.impl.CalculatedAccessRequestStatus
import com.brabefen.luna.orchestra.util.model.impl.LockDescriptionModel
import com.brabefen.luna.orchestra.util.model.impl.calculatedStatus
import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.orchestra.util.simplified.BridgeInfo
import com.brabefen.luna.orchestra.util.simplified.LockInfo
import com.brabefen.luna.orchestra.v1.repository.OrchestraV2Repository
import com.brabefen.luna.orchestra.v1.util.OrchestraException
import com.brabefen.luna.orchestra.v1.util.OrchestraUserDataStore
import com.brabefen.luna.orchestra.v1.util.OrchestraViewModelError
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The saved-state handle is read only inside inited. Every background coroutine and withContext
 * block in this class runs on the injected dispatcher.
 */
@ExperimentalCoroutinesApi
class AccessRequestDetailViewModel(
    handle: SavedStateHandle,
    private val repository: OrchestraV2Repository,
    private val dataStore: OrchestraUserDataStore,
    private val dispatcher: CoroutineDispatcher,
    private val analyticsLogger: AnalyticsLogger
) : ViewModel() {

    /**
     * The id is stored first because reloadAccessRequest reads it. A request object carried in the
     * argument is shown directly, with no network call; otherwise the request is fetched by id.
     */
    private suspend fun loadFromExtendedRequest(extAccessRequest: AccessRequestDetailActivity.ExtendedAccessRequest) {
        mAccessRequestId = extAccessRequest.accessRequestId

        val accessRequest = extAccessRequest.accessRequest
        if (accessRequest != null) {
            onAccessRequestChanged(accessRequest)
        } else {
            reloadAccessRequest()
        }
    }

    /**
     * Replaced as a whole by loadLocks callers and by refreshBridgeInfo. Each replacement is
     * followed by groupLocksByHouse so that locksByHouse stays in step with it.
     */
    lateinit var locks: List<LockInfo>
        private set
    /**
     * Keys are house names; each list keeps the order the locks have in locks.
     */
    val locksByHouse = MutableStateFlow<Map<String, List<LockInfo>>>(mapOf())
    /**
     * Null means no lock is chosen, and approveRequest then fails with error -9001.
     */
    val selectedLockState = MutableStateFlow<LockInfo?>(null)

    /**
     * Starts as Processing so the screen shows loading until onAccessRequestChanged posts Success
     * or Failure.
     */
    val accessRequestState = MutableStateFlow<ViewModelResult<AccessRequest>>(
        ViewModelResult.Processing.forEvent()
    )

    private lateinit var mAccessRequestId: String
    val processingState = MutableStateFlow(false)
    /**
     * Read when the view model is constructed; if it is null, inited syncs the user from the
     * repository before loading any locks.
     */
    private var user: User? = User.currentUser()

    /**
     * The order matters. The user must be resolved before loadLocks, which returns an empty list
     * when there is no user. Locks must be loaded before the request, because findLockForRequest
     * searches them. With no argument in the handle, the request state becomes Failure.
     */
    internal val inited: Deferred<Unit> = viewModelScope.async(dispatcher) {
        val extAccessRequest = handle.get<AccessRequestDetailActivity.ExtendedAccessRequest?>(
            "accessRequest-ext"
        )
        user = user ?: repository.syncAndGetCurrentUser()

        locks = loadLocks()
        groupLocksByHouse(locks)

        extAccessRequest?.let {
            loadFromExtendedRequest(it)
        } ?: run {
            onAccessRequestChanged(null)
        }
    }

    /**
     * Stays false until a hasActiveAccesses call completes; it is exposed to the UI only as a
     * read-only StateFlow.
     */
    private val activeAccessRequestsState = MutableStateFlow(false)
    val lockHasActiveAccessRequests: StateFlow<Boolean> = activeAccessRequestsState.asStateFlow()

    private fun getSelectedLock() = selectedLockState.value
    fun setSelectedLock(lock: LockInfo?) {
        selectedLockState.value = lock
    }

    private fun setProcessing(processing: Boolean) {
        processingState.value = processing
    }

    /**
     * Checks run in this order: no selected lock gives error -9001, and an offline bridge gives
     * error 4. Only after both pass is the lock recorded and the approval sent. Only
     * OrchestraException is turned into a Failure result.
     */
    suspend fun approveRequest(): AuResult<Unit> {
        setProcessing(true)
        val result = withContext(dispatcher) {
            val lock = getSelectedLock()
            if (lock == null)
                AuResult.Failure(OrchestraViewModelError(-9001))
            else if (!isBridgeOnline(lock)) {
                AuResult.Failure(OrchestraViewModelError(4))
            } else {
                // The lock is recorded before the approve call, so it stays stored as the last
                // used lock even if the approval fails.
                storeLastUsedLock(lock)
                try {
                    repository.approveAccessRequest(mAccessRequestId, lock.id, lock.lockDescription)
                    // Refreshes the shown status; the reloaded value itself is not needed here.
                    reloadAccessRequest()
                    AuResult.Success(Unit)
                } catch (error: OrchestraException) {
                    AuResult.Failure(error)
                }
            }
        }
        setProcessing(false)

        return result
    }

    /**
     * A load failure is mapped to null, which onAccessRequestChanged turns into the Failure state.
     * The state update is launched in its own coroutine, so it may land after this function has
     * returned.
     */
    suspend fun reloadAccessRequest(): AccessRequest? {
        return withContext(dispatcher) {
            // Recheck the access request
            accessRequestState.value = ViewModelResult.Processing.forEvent("Reload access request")
            val reloadedAccessRequest = repository.loadAccessRequest(mAccessRequestId).let {
                when (it) {
                    is AuResult.Success -> it.value
                    is AuResult.Failure -> null
                }
            }
            onAccessRequestChanged(reloadedAccessRequest)

            return@withContext reloadedAccessRequest
        }
    }

    @VisibleForTesting
    fun storeLastUsedLock(lock: LockInfo) {
        // Only the id is stored; getLastUsedLock resolves it against the current locks list.
        dataStore.lastSelectedLock = lock.id
    }

    /**
     * Same flow as approveRequest, but with no lock or bridge check beforehand.
     */
    suspend fun denyRequest(): AuResult<Unit> {
        setProcessing(true)

        val result = withContext(dispatcher) {
            try {
                repository.denyAccessRequest(mAccessRequestId)
                reloadAccessRequest()
                AuResult.Success(Unit)
            } catch (error: OrchestraException) {
                AuResult.Failure(error)
            }
        }
        setProcessing(false)

        return result
    }

    /**
     * Same flow as denyRequest, calling the revoke endpoint instead.
     */
    suspend fun revokeRequest(): AuResult<Unit> {
        setProcessing(true)

        val result = withContext(dispatcher) {
            try {
                repository.revokeAccessRequest(mAccessRequestId)
                reloadAccessRequest()
                AuResult.Success(Unit)
            } catch (error: OrchestraException) {
                AuResult.Failure(error)
            }
        }
        setProcessing(false)

        return result
    }

    companion object {
        /**
         * These helpers live in the companion, so they take the view model as a parameter to reach
         * its logger. Each logs one analytics event per outcome: the success path yields the
         * stored location, and the failure path yields null.
         */
        private fun lockLocationFromSuccess(
            model: AccessRequestDetailViewModel,
            result: AuResult.Success<LockDescriptionModel>
        ): String? {
            model.analyticsLogger.logEvent("IHS_details_get_description_success")
            return result.value.lockLocation
        }

        private fun lockLocationFromFailure(
            model: AccessRequestDetailViewModel,
            result: AuResult.Failure
        ): String? {
            model.analyticsLogger.logEvent("IHS_details_get_description_error")
            return null
        }
    }

    /**
     * One repository call per lock, made one after another. buildMap keeps insertion order, and
     * locks that compare equal share a single entry that holds the last result.
     */
    private suspend fun fetchDoorDescriptions(doors: List<Lock>): Map<Lock, AuResult<LockDescriptionModel>> =
        buildMap {
            for (lock in doors) {
                val result = repository.getDoorDescription(lock.getID())
                put(lock, result)
            }
        }

    /**
     * Builds a LockInfo for each compatible owned lock; a failed description fetch leaves the
     * location null. This function does not assign locks itself; its callers do.
     */
    private suspend fun loadLocks(): List<LockInfo> {
        var result =
            user?.let { user ->
                val locks = repository.getOrchestraCompatibleOwnedLocks(user)
                val lockInfos = fetchDoorDescriptions(locks).map { entry ->
                    LockInfo.fromLock(
                        entry.key,
                        entry.value.mapBoth(
                            { lockLocationFromSuccess(this@AccessRequestDetailViewModel, it) },
                            { lockLocationFromFailure(this@AccessRequestDetailViewModel, it) }
                        )
                    )
                }
                lockInfos
            } ?: listOf()

        // The do/while(false) runs its body exactly once. If exactly one lock exists, it is
        // auto-selected. Otherwise the previous selection is looked up by id, so a selected id "A"
        // missing from the new list clears the selection to null.
        do {
            if (result.size == 1) {
                setSelectedLock(result.first())
                break
            } else {
                getSelectedLock()?.let { lockInfo ->
                    setSelectedLock(result.find { it.id == lockInfo.id })
                }
            }
        } while (false)

        return result
    }

    /**
     * For example, locks in houses H1, H2, H1 give {H1: [first, third], H2: [second]}.
     * mutableMapOf keeps houses in the order they first appear.
     */
    private fun groupLocksByHouse(locks: List<LockInfo>) {
        val groups = mutableMapOf<String, MutableList<LockInfo>>()

        for (lock in locks) {
            val group = groups.getOrPut(lock.houseInfo.name) { mutableListOf() }
            group.add(lock)
        }

        locksByHouse.value = groups
    }

    /**
     * Each distinct bridge id is queried once, and a failed query becomes BridgeInfo(id,
     * "unknown"). Every lock then gets the matching fresh info, or null if it has no bridge. The
     * selected lock keeps its earlier copy, which is why isBridgeOnline re-queries the bridge. The
     * finally block clears processing even when a call throws.
     */
    fun refreshBridgeInfo() {
        setProcessing(true)
        viewModelScope.launch(dispatcher) {
            try {
                val bridgeInfos = locks.mapNotNull { it.bridgeInfo?.id }
                    .distinct()
                    .map {
                        when (val result = repository.getBridgeInfo(it)) {
                            is AuResult.Failure -> BridgeInfo(it, "unknown")
                            is AuResult.Success -> BridgeInfo.fromBridge(result.value)
                        }
                    }

                // Updating with the bridge info
                locks = locks.map { lock -> lock.copy(bridgeInfo = bridgeInfos.find { it.id == lock.bridgeInfo?.id }) }
                groupLocksByHouse(locks)
            } finally {
                setProcessing(false)
            }
        }
    }

    /**
     * Returns null when the request has no lock id or names a lock not in locks. On a match, the
     * copy takes its description from the request's lockLocation.
     */
    private fun findLockForRequest(accessRequest: AccessRequest): LockInfo? {
        val lockId = accessRequest.lockId ?: return null

        return locks.find { it.id == lockId }?.copy(lockDescription = accessRequest.lockLocation)
    }

    /**
     * Locks are reloaded whatever the delete result, so the shown descriptions match the server.
     * The reload runs on the caller's context, since only the delete call is wrapped in
     * withContext.
     */
    suspend fun deleteLockInstructions(lockId: String): AuResult<Any> {
        setProcessing(true)
        val result =
            withContext(dispatcher) { repository.deleteDoorDescription(lockId) }

        locks = loadLocks()
        groupLocksByHouse(locks)
        setProcessing(false)

        return result
    }

    /**
     * A null description is sent as an empty string. Afterwards the locks are reloaded, as in
     * deleteLockInstructions.
     */
    suspend fun saveLockInstructions(lockInfo: LockInfo): AuResult<Any> {
        setProcessing(true)
        val result = withContext(dispatcher) {
            repository.putDoorDescription(
                lockInfo.id,
                LockDescriptionModel(lockInfo.lockDescription ?: "")
            )
        }

        locks = loadLocks()
        groupLocksByHouse(locks)
        setProcessing(false)

        return result
    }

    /**
     * Returns at once; the answer arrives later through lockHasActiveAccesses. It is true only if
     * some loaded request for this lock has a calculated status of active, and false when loading
     * fails.
     */
    fun hasActiveAccesses(lockId: String) {
        viewModelScope.launch(dispatcher) {
            activeAccessRequestsState.value = repository.loadAccessRequests()
                .mapBoth(
                    onSuccess = {
                        it.value.any { ar ->
                            ar.lockId == lockId &&
                                ar.calculatedStatus == CalculatedAccessRequestStatus.C_STATUS_ACTIVE
                        }
                    },
                    onFailure = { false }
                )
        }
    }

    /**
     * A null request sets the Failure state. Only granted, completed, revoked or ended requests
     * move the selection to the request's lock, and a lock that cannot be found clears the
     * selection. Any other status leaves the user's choice untouched.
     */
    private fun onAccessRequestChanged(request: AccessRequest?) {
        viewModelScope.launch(dispatcher) {
            accessRequestState.value = when (request) {
                null -> ViewModelResult.Failure.forEvent("Failed to load access request")
                else -> ViewModelResult.Success.forInitialization(request)
            }

            // Request was consired in a state we can set it's lock
            request?.status?.statusType?.takeIf {
                it == AccessRequestStatus.StatusType.GRANTED ||
                    it == AccessRequestStatus.StatusType.COMPLETED ||
                    it == AccessRequestStatus.StatusType.REVOKED ||
                    it == AccessRequestStatus.StatusType.ENDED
            }?.also {
                setSelectedLock(findLockForRequest(request))
            }
        }
    }

    /**
     * A cached online flag settles the check without a call. Otherwise the bridge is queried by
     * id, and having no bridge or a failed query counts as offline.
     */
    private suspend fun isBridgeOnline(lockInfo: LockInfo): Boolean =
        if (lockInfo.bridgeInfo?.isOnline == true) {
            true
        } else {
            lockInfo.bridgeInfo?.id?.let { bridgeId ->
                when (val result = repository.getBridgeInfo(bridgeId)) {
                    is AuResult.Failure -> false
                    is AuResult.Success -> result.value.isOnline()
                }
            } ?: false
        }

    /**
     * Returns null when nothing is stored or when the stored id is no longer among the loaded
     * locks.
     */
    fun getLastUsedLock(): LockInfo? = dataStore.lastSelectedLock?.let { lastLockId ->
        locks.firstOrNull { it.id == lastLockId }
    }

    /**
     * Builds a new repository and data store for each view model it creates; the dispatcher
     * defaults to Dispatchers.Default. create returns this view model for whatever modelClass is
     * requested.
     */
    class Factory(
        private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
        owner: SavedStateRegistryOwner,
        defaultArgs: Bundle? = null,
        private val application: Application,
        private val analyticsLogger: AnalyticsLogger
    ) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
        override fun <T : ViewModel> create(
            key: String,
            modelClass: Class<T>,
            handle: SavedStateHandle
        ): T =
            AccessRequestDetailViewModel(
                handle,
                OrchestraV2Repository(BrabeFenAPIClientWrapper(BrabeFenUtils.getBrabeFenAPI())),
                OrchestraUserDataStore(application),
                dispatcher,
                analyticsLogger
            ) as T
    }
}
