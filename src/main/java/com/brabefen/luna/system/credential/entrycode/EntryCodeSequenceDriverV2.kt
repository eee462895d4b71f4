/*
 * Runs credential (entry code) changes for one lock. Each driver is built around a queue of
 * command pairs. It fetches the lock's credentials from the API, applies commands to the server
 * state, and either pushes the code to the lock over BLE or asks the server to sync it through a
 * bridge. It then checks that the credential's PIN sits in the expected state. The create, enable,
 * disable, update and delete scripts keep one order: fetch first, set currentCredential, then run
 * coreSyncOperation, which consumes the queue. credentialsByState is the shared cache that
 * fetches, command applications and the PIN re-check all read and overwrite. The nested Builder
 * turns credential updates into operations and creates one driver per operation through the
 * assisted factory, stopping at the first failure and closing BLE connections and submitting
 * metrics around that loop.
 */
package com.brabefen.luna.system.credential.entrycode

import androidx.compose.runtime.internal.StabilityInferred
import biweekly.util.ListMultimap
import com.august.ble2.exceptions.BluetoothException
import com.brabefen.luna.Injector
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.model.CredentialSyncDataChannel
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.credential.SyncRequestResult
import com.brabefen.luna.model.credential.schedule.ScheduleCredential
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.model.entrycode.UnverifiedEntryCodeUser
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.orchestra.util.map
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.scheduled.WorkRequestSubmitter
import com.brabefen.luna.system.credential.ChooseTransportModeForLockUseCase
import com.brabefen.luna.system.credential.CredentialCommandPair
import com.quabevan.model.supporting.credentials.StateCommand
import com.brabefen.luna.system.credential.core.ExecutorType
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.ui.settings.accessManagement.kibana.BridgeOperationMetrics
import com.brabefen.luna.ui.settings.accessManagement.kibana.BridgeOperationMetricsModel
import com.brabefen.luna.ui.settings.accessManagement.kibana.CredentialMetrics
import com.brabefen.luna.ui.settings.accessManagement.kibana.CredentialMetricsModel
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.KTLOG
import com.brabefen.luna.utils.rx.RetryWithDelay
import com.quabevan.util.orDefault
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import io.reactivex.Completable
import io.reactivex.Single
import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.Unit
import kotlinx.coroutines.delay
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.rx2.awaitSingleOrNull
import kotlinx.coroutines.rx2.rxSingle
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * Drives the core sync that applies queued credential commands to the server state and pushes them
 * to the lock, plus helpers for unverified users, credential fetching and PIN requests.
 */
class EntryCodeSequenceDriverV2 @AssistedInject constructor(
    private val dataStreamMediator: RxDataStreamMediator,
    private val chooseTransportModeUseCase: ChooseTransportModeForLockUseCase,
    private val credentialRepository: CredentialRepository,
    private val apiClientWrapper: BrabeFenAPIClientWrapper,

    @Assisted private val lock: Lock,
    @Assisted private var user: EntryCodeUser,
    @Assisted private val commandQueue: Deque<CredentialCommandPair>,
    @Assisted private val lockSyncRequired: Boolean,
    @Assisted private var defaultTransportMode: TransportMode,
) {

    /**
     * Last credentials grouped by state, replaced by every successful fetch (through fromSuccess
     * and recordCodes) and by applyCommand; null until the first fetch. collectPairsForState falls
     * back to it when a step fails, and syncRemaining reads its pending states.
     */
    private var credentialsByState: ListMultimap<EntryCodeState, Credential>? = null

    /**
     * The credential the running script acts on, set by create (directly or through
     * requestPinForCredential), enable, disable, update, delete and loadExisting. Its pin is what
     * checkPinInState searches for, it is what commitCode writes to the lock, and Builder.execute
     * reads it after the loop to decide whether metrics are reported.
     */
    private var currentCredential: Credential? = null

    /**
     * Becomes true the first time selectTransportMode picks a BLE mode and is never set back to
     * false, so it records whether this driver used BLE at any point; Builder reads it to decide
     * whether to pause after closing a connection.
     */
    var usedBleTransportMode: Boolean = false
        private set

    /**
     * Most recent result of selectTransportMode when a lock sync is required, including a null
     * from the use case; read by the metrics builders.
     */
    var transportMode: TransportMode? = null

    /**
     * Set by recordCodes: true when the last recorded map holds at least one credential in a state
     * other than LOADED or DISABLED.
     */
    private var hasPendingCodes = false

    private var isSyncing = false

    /**
     * Create script. The fetch fills credentialsByState, the PIN request or direct assignment sets
     * currentCredential, and ensureUnverifiedUser supplies a user id before the server needs one.
     * Only then does coreSyncOperation run, expecting the PIN to end in LOADED. Example: an
     * unverified credential with slot 4 skips the PIN request and is used as given, while one with
     * slot -1 still asks the API for a pin and slot.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun create(requestedCode: Credential): AuResult<Unit> {
        logger.debug("starting CREATE code script")
        val type = requestedCode.type

        // A failed fetch aborts before any PIN is requested or any command is applied; the failure
        // is returned unchanged.
        when (val getEntryCodesResult = fetchCredentialsFromApi(type)) {
            is AuResult.Failure -> {
                logger.error("create -> getCurrentEntryCodes() with error ${getEntryCodesResult.error.message}")
                return getEntryCodesResult
            }
            else -> {}
        }

        try {
            val isUnverified = requestedCode.unverified

            // verified codes and unverified codes without a slot go through the PIN request
            if (isUnverified == null || !isUnverified) {
                requestPinForCredential(requestedCode)
            } else {
                if(requestedCode.slot == -1){
                    requestPinForCredential(requestedCode)
                } else {
                    // Unverified credential that already has a slot: it is kept as is and no new
                    // pin is generated.
                    currentCredential = requestedCode
                }
            }
        } catch (e: Exception) {
            // Exceptions from the awaited PIN request become a Failure instead of escaping the
            // coroutine; nothing has been applied to the server yet.
            return AuResult.Failure(e)
        }

        // ensureUnverifiedUser may call the API to create a user. Its exceptions are likewise
        // turned into a Failure before any server or lock change.
        try {
            ensureUnverifiedUser(type)
        } catch (e: Exception) {
            return AuResult.Failure(e)
        }

        // scheduleEntryCode runs even when the sync failed, so a schedule request may still be
        // sent. The combined result below reports the sync failure first, then the schedule
        // failure.
        val verifyResult = coreSyncOperation(EntryCodeState.LOADED, false)
        val scheduledResult = scheduleEntryCode(currentCredential)

        // at this point if one failed we want the fail result
        return (
                if(verifyResult is AuResult.Success && scheduledResult is AuResult.Success) AuResult.Success(Unit)
                else if(verifyResult is AuResult.Failure) verifyResult
                else if(scheduledResult is AuResult.Failure) scheduledResult
                else AuResult.Failure(IllegalStateException("the create execute with wrong state"))
                )
    }

    /**
     * Stores map as the cache and recomputes hasPendingCodes. Because forEach is inline, the
     * return inside it leaves recordCodes itself, so scanning stops at the first pending state
     * holding credentials. Example: a map with LOADED=[a] and UPDATING=[b] is cached and sets
     * hasPendingCodes to true; a map with only LOADED and DISABLED entries leaves it false.
     */
    private fun recordCodes(map: ListMultimap<EntryCodeState, Credential>) {
        credentialsByState = map
        hasPendingCodes = false
        if (map.isEmpty) { return }
        val pendingStates = map.keySet().filter { it != EntryCodeState.LOADED && it != EntryCodeState.DISABLED }
        pendingStates.forEach {
            val codes = map.get(it)
            if (codes.isNotEmpty()) { hasPendingCodes = true; return }
        }
    }

    /**
     * Delete script: fetch, target the credential, then run coreSyncOperation with no expected
     * state, which makes checkPinInState require that the PIN appears under no state at all.
     * hideActivityLog is passed down to the server update and remote sync calls. A null targetCode
     * becomes a null type for the fetch and a null currentCredential.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun delete(targetCode: Credential?, hideActivityLog: Boolean = false): AuResult<Unit> {
        logger.debug("starting DELETE code script")

        val type = targetCode?.type

        when (val getEntryCodesResult = fetchCredentialsFromApi(type)) {
            is AuResult.Failure -> {
                logger.error("delete -> getCurrentEntryCodes() with error ${getEntryCodesResult.error.message}")
                return getEntryCodesResult
            }
            else -> {}
        }

        currentCredential = targetCode

        return when (val verifyResult = coreSyncOperation(null, hideActivityLog)) {
            is AuResult.Success -> { AuResult.Success(Unit) }
            is AuResult.Failure -> verifyResult
        }
    }

    /**
     * Disable script: the same fetch-then-sync order as the other scripts, expecting the
     * credential's PIN to end up under DISABLED.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun disable(targetCode: Credential?): AuResult<Unit> {
        logger.debug("starting DISABLE code script")

        val type = targetCode?.type

        when(val getEntryCodesResult = fetchCredentialsFromApi(type)) {
            is AuResult.Failure -> {
                logger.error("disable -> getCurrentEntryCodes() with error ${getEntryCodesResult.error.message}")
                return getEntryCodesResult
            }
            else -> {}
        }

        currentCredential = targetCode

        return when (val verifyCodeResult = coreSyncOperation(EntryCodeState.DISABLED)) {
            is AuResult.Success -> { AuResult.Success(Unit) }
            is AuResult.Failure -> verifyCodeResult
        }
    }

    /**
     * Reads unread events from the lock over BLE and posts each one to the API. It returns Success
     * without doing anything for standalone locks, when no lock sync is required
     * (selectTransportMode gives null) and for any mode that is not a strong BLE reference. Only a
     * failed strong BLE connection yields a Failure. An exception from the unread-count call is
     * not caught and reaches the caller.
     */
    suspend fun drainLogsFromLock(): AuResult<Unit> {
        if (lock.capabilities?.standalone == true) return AuResult.Success(Unit)

        val localTransportMode = selectTransportMode(defaultTransportMode)
        logger.debug("Should we drain logs? Mode is $localTransportMode")
        if (localTransportMode?.isBleStrongReference() == true) {
            // Force establishing a new BLE connection if needed.
            if (localTransportMode.shouldUseBleConnection(lock)) {
                // The chosen mode, whose connection is now open, becomes this driver's default so
                // the later push and the close in Builder use the same mode.
                defaultTransportMode = localTransportMode
                logger.debug("beginning to drain logs from lock")
                // Events are read one at a time: with 3 unread events the lock is asked for a log
                // 3 times, and each event is posted before the next is read.
                val numUnreadEvents = lock.sendGetNumUnreadLockEvents().await()
                (0 until numUnreadEvents).forEach {
                    logger.debug("draining event $it")
                    try {
                        val event = lock.sendGetLockLog().await()
                        BrabeFenAPIClient.postLockEventData(lock.id, event).await()
                    } catch (e: Throwable) {
                        // A failed read or post is only logged; the loop goes on with the next
                        // index, so one bad event does not fail the drain.
                        logger.error(e.message)
                    }
                }
                logger.debug("finished draining logs")
            } else {
                logger.debug("Established new BLE connection failed")
                return AuResult.Failure(Error("Established new BLE connection failed"))
            }
        } else {
            logger.debug("transport not BLE, no need draining logs")
        }
        return AuResult.Success(Unit)
    }

    /**
     * Returns null when the driver was created with lockSyncRequired false, leaving transportMode
     * and usedBleTransportMode untouched; callers treat null as "skip the lock". Otherwise the use
     * case picks the mode from the lock and the requested mode, and the result is stored for
     * metrics.
     */
    suspend fun selectTransportMode(requestTransport: TransportMode): TransportMode? {
        if (!lockSyncRequired) return null

        return chooseTransportModeUseCase(lock, requestTransport).also {
            transportMode = it
            if (it?.isBleTransportMode() == true) usedBleTransportMode = true
        }
    }

    /**
     * Enable script: fetch, target the credential, then coreSyncOperation expecting LOADED; both
     * failures are rewrapped with the same error.
     */
    suspend fun enable(targetCode: Credential?): AuResult<Unit> {
        logger.debug("starting ENABLE code script")

        val response = fetchCredentialsFromApi(targetCode?.type)
        if (response is AuResult.Failure) {
            logger.error("enable -> getCurrentEntryCodes() with error ${response.error.message}")
            return AuResult.Failure(response.error)
        }

        currentCredential = targetCode

        return when (val result = coreSyncOperation(EntryCodeState.LOADED)) {
            is AuResult.Success -> AuResult.Success(Unit)
            is AuResult.Failure -> AuResult.Failure(result.error)
        }
    }

    /**
     * Checks where currentCredential's pin sits in globalState. With expected null the check
     * passes only when no state holds a credential with that pin; otherwise it passes when the
     * expected state holds one. A failed first check refetches through collectPairsForState and
     * tries exactly once more with recheck false. Example: expected DISABLED with the pin only
     * under LOADED fails first, then collectPairsForState(DISABLED) runs and the second check
     * decides. A null pin matches credentials whose pin is null.
     */
    suspend fun checkPinInState(
        globalState: ListMultimap<EntryCodeState, Credential>,
        expected: EntryCodeState?,
        recheck: Boolean = true,
    ): AuResult<Boolean> {
        logger.debug("looking for PIN in state: {}", expected)
        val pin = currentCredential?.pin

        var result: Boolean
        if (expected == null) {
            result = true
            // Each entry is a state with its list of credentials; a match in any list ends the
            // scan with a negative result.
            for ((expectedState, credential) in globalState) {
                try {
                    // .first throws NoSuchElementException if no elements are found matching
                    credential.first { it.pin == pin }
                    logger.debug("response contains PIN in $expected; this is bad")
                    result = false
                    break
                } catch (e: NoSuchElementException) {
                    // Pass, this is ideal
                    logger.debug("continue looking for pin")
                }
            }
            if (result) {
                logger.debug("response not contains PIN in $expected; this is expected")
            }
        } else {
            result = false
            try {
                // .first throws NoSuchElementException if no elements are found matching
                globalState[expected].first { it.pin == pin }
                logger.debug("response contains PIN in $expected; this is expected")
                result = true
            } catch (e: NoSuchElementException) {
                logger.debug("response not contains PIN in $expected ")
            }
        }

        if (result) return AuResult.Success(true)
        // The second pass stops here: a miss becomes an IllegalStateException failure rather than
        // another refetch, so the check runs at most two rounds.
        if (!recheck) return AuResult.Failure(IllegalStateException("PIN not found in expected state $expected"))

        // Fetch the state again and repeat the check once on the new response.
        return when (val response = collectPairsForState(expected)) {
            is AuResult.Success -> checkPinInState(response.value, expected, recheck = false)
            is AuResult.Failure -> AuResult.Failure(response.error)
        }
    }

    /**
     * Shared core of every script. The queue must not be empty, because pop below throws
     * NoSuchElementException on an empty deque. The steps are: optionally apply the head command
     * to the server, pop the head and push it to the lock, apply the next command (or the head
     * again) to the server or refetch, then check the PIN. Example over BLE: with [A, B], A goes
     * to the server, A is pushed, then B goes to the server. With [A], the first server call is
     * skipped, A is pushed and then applied to the server.
     */
    private suspend fun coreSyncOperation(expectedResult: EntryCodeState?, hideActivityLog: Boolean = false): AuResult<Boolean> {
        logger.debug("beginning core operation; expecting result $expectedResult at the end")

        // with more than one queued command, the first one is applied to the server state
        // before anything is pushed to the lock
        if (commandQueue.size != 1) {
            val peekResult = commandQueue.peekFirst()
            if (peekResult != null) {
                // manageState false forces the server call and also sets currentCredential's state
                // locally. A failure here returns before the lock is touched.
                when (val updateResult = applyCommand(peekResult, manageState = false, hideActivityLog = hideActivityLog)) {
                    is AuResult.Failure -> {
                        logger.error("coreSyncOperation -> updateEntryCodeServerState() with error ${updateResult.error.message}")
                        return updateResult // we won't proceed in this case
                    }
                    else -> {
                    }
                }
            }
        } else {
            logger.debug("only command is ${commandQueue.peekFirst()}; skipping the first updateServer call")
        }

        // the command pushed to the lock is taken from the head of the queue
        val firstCommand = commandQueue.pop()
        logger.debug("continuing with command $firstCommand")

        // if selectTransportMode returns null, we don't need to sync to the lock and can
        // proceed straight to applying codes server state
        val tmOfLock = selectTransportMode(defaultTransportMode)
        logger.debug("transport mode is: $tmOfLock; pushing to lock")
        // When the lock does not need syncing the push counts as done, so the server-state step
        // below still runs.
        val lockPushResult = if (tmOfLock == null) {
            logger.debug("No lock sync required")
            AuResult.Success(Unit)
        } else {
            // The chosen mode becomes the driver's default, so scheduleEntryCode and Builder use
            // it and Builder can close its BLE connection later.
            defaultTransportMode = tmOfLock
            pushEntryCodeToLock(tmOfLock, command = firstCommand.command, hideActivityLog = hideActivityLog)
        }

        if (lockPushResult is AuResult.Failure) {
            // After a timeout it is unknown whether the lock took the code, so the credentials are
            // refetched to refresh the cache before the timeout failure is returned.
            if (lockPushResult.error is TimeoutException) {
                fetchCredentialsFromApi(currentCredential?.type)
            }
            return lockPushResult
        }

        // update server state:
        // without a lock sync or with a non-connect transport the next queued command is applied to the server state,
        // otherwise the credentials are reloaded from the API.
        val result = when {
            // With queue [A, B], B is popped here; with [A] the queue is already empty, so A
            // itself is applied to the server. On failure the cache is refreshed from the API, but
            // the failure is still the result, which skips the PIN check.
            tmOfLock == null || !tmOfLock.isConnectTransport() -> {
                val command = if (commandQueue.isNotEmpty()) {
                    commandQueue.pop()
                } else {
                    firstCommand
                }
                val updateResult = applyCommand(command, manageState = false, hideActivityLog = hideActivityLog)
                when (updateResult) {
                    is AuResult.Success -> recordCodes(updateResult.value)
                    is AuResult.Failure -> {
                        // if there's a problem, we update on a best-effort basis by restoring with data from the server
                        fetchCredentialsFromApi(currentCredential?.type)
                    }
                }
                updateResult
            }
            else -> {
                // With a connect transport the server already drove the change through
                // syncRemoteWithRetry, so only a fresh fetch is made, which also replaces the
                // cache.
                logger.debug("Transport mode is $tmOfLock: sending command ${firstCommand.command} to server")
                fetchCredentialsFromApi(currentCredential?.type)
            }
        }

        // Only a successful server step reaches the PIN check, which runs against that step's map
        // and may refetch once.
        return when (result) {
            is AuResult.Success -> checkPinInState(result.value, expectedResult)
            is AuResult.Failure -> result
        }
    }

    /**
     * Fetch entry code data from the API and pull out the entryCodeState.
     * @param type type of entryCode
     * @return the entry map
     */
    private suspend fun fetchCredentialsFromApi(type: CredentialType?): AuResult<ListMultimap<EntryCodeState, Credential>> {
        // fromSuccess casts each successful response to a state-to-list map and passes it to
        // recordCodes, so every fetch also replaces credentialsByState and recomputes
        // hasPendingCodes. Exceptions thrown by the repository become a Failure.
        return try {
            credentialRepository.getCredentialsFromApi(lockId = lock.getID(), credentialType = type)
                    .map { fromSuccess(this, it) }
        } catch (e: Exception) {
            AuResult.Failure(e)
        }
    }

    /**
     * Ensure that the EntryCode has a valid user or an unverified user
     * @param type the type of the entryCode
     */
    private suspend fun ensureUnverifiedUser(type: CredentialType?) {
        // A user already on the credential replaces the driver's user, so the check below is made
        // against the credential's owner.
        currentCredential?.user?.let {
            user = it
        }

        // A known user id means no unverified user has to be created.
        if (user.userId != null) return

        // Exceptions from this awaited call are not caught here; create wraps them in a Failure.
        val unverifiedResponse = BrabeFenAPIClient.createUnverifiedEntryCodeUser(UnverifiedEntryCodeUser.from(user), lock,
                type)
                .await()

        // Only the name and user id from the response are kept. They are written to both the
        // credential and the driver, so later server updates and the schedule request carry the
        // new id.
        val codeUser = EntryCodeUser(unverifiedResponse.firstName, unverifiedResponse.lastName, unverifiedResponse.userId, null)

        // set new values in returned object and local unverifiedUser
        currentCredential?.user = codeUser
        user = codeUser
    }

    /**
     * Converts a CredentialType to a byte key; types without a key map to -1.
     */
    private fun credentialTypeToPinCode(credentialType: CredentialType): Byte {
        // Example: ASSOCIATED_PIN gives 0, INSIDE_DOOR_PIN gives 5, and any other type gives -1,
        // which toByte keeps as -1. The byte is handed to the lock's remove and set calls in
        // commitCode.
        val pinCode = when (credentialType) {
            CredentialType.PIN, CredentialType.ASSOCIATED_PIN -> 0
            CredentialType.INSIDE_DOOR_PIN -> 5
            else -> -1
        }
        return pinCode.toByte()
    }

    /**
     * Loads an existing code.
     */
    suspend fun loadExisting(mode: TransportMode, target: Credential, hideActivityLog: Boolean): AuResult<Unit> {
        logger.debug("loading existing code: ${target.slot}")
        // Over Bluetooth the lock is sent the current credential, so target becomes it; the lock
        // receives the LOAD command.
        currentCredential = target
        // Goes straight to the lock with LOAD, skipping the fetch and both server-state steps.
        // Over BLE, commitCode removes the code and writes it again; over a connect mode, the
        // command is not passed to the server sync.
        return pushEntryCodeToLock(mode, command = StateCommand.LOAD, hideActivityLog = hideActivityLog)
    }

    /**
     * Requests a pin for the lock and assigns it, with its slot, to the provided credential.
     * @param requestedCode the credential
     */
    private suspend fun requestPinForCredential(requestedCode: Credential): Credential {
        // get a new pin code
        var pinRequestPair = BrabeFenAPIClient.generatePinForLock(lock, User(user), requestedCode.type).await()
        // An existing pin is kept and only a missing one is filled from the response, while a
        // non-null slot from the response always overwrites the credential's slot. Example: pin
        // 4321 with slot -1 and a response whose second value is 7 keeps pin 4321 and sets slot 7.
        if (requestedCode.pin == null) {
            requestedCode.pin = pinRequestPair.first
        }
        if (pinRequestPair.second != null) {
            requestedCode.slot = pinRequestPair.second!!
        }

        // The credential is changed in place and also made current, so create does not need the
        // returned value.
        currentCredential = requestedCode
        return requestedCode
    }

    /**
     * Routes one change to the lock by transport. Connect modes ask the server to sync the lock
     * through syncRemoteWithRetry, and command is not passed there. BLE modes write
     * currentCredential directly with commitCode using command. Only strong-reference BLE modes
     * check the connection first; a weak reference goes straight to commitCode.
     */
    suspend fun pushEntryCodeToLock(transportMode: TransportMode, command: StateCommand, hideActivityLog: Boolean): AuResult<Unit> {
        logger.debug("pushing entry code |${currentCredential?.slot} to lock")
        return when (transportMode) {
            is TransportMode.Seamless.PreferConnect -> {
                logger.debug("Conclusion: use bridge")
                syncRemoteWithRetry(hideActivityLog)
            }

            is TransportMode.ConnectOnly -> {
                logger.debug("Conclusion: use bridge")
                syncRemoteWithRetry(hideActivityLog)
            }

            is TransportMode.BLEWeakReference,
            is TransportMode.Seamless.PreferBLE,
            is TransportMode.BLEOnly -> {
                logger.debug("Conclusion: BLE connection")
                if (transportMode.isBleStrongReference()) {
                    val connectionEstablished = transportMode.shouldUseBleConnection(lock)

                    if (connectionEstablished) {
                        logger.debug("Established BLE connection!")
                    } else {
                        logger.debug("Established new BLE connection failed")
                        // A missing connection fails as a BluetoothException before any remove or
                        // set is sent.
                        return AuResult.Failure(BluetoothException("Established new BLE connection failed"))
                    }
                }
                commitCode(currentCredential, command)
            }
        }
    }

    /**
     * Rebuilds the server picture for the PIN re-check by applying, through applyCommand with
     * manageState true, the DELETE pairs and then more pairs by target state. Active states get
     * the LOAD pairs; DISABLING and DISABLED get the LOAD pairs plus the reset pairs for that
     * state. Each step adds a map to pairResults, and the last one is returned. A null target runs
     * only the DELETE pairs. Example: target LOADED with every step failing and a cached map
     * present returns the cached map.
     */
    suspend fun collectPairsForState(
        targetState: EntryCodeState?,
    ): AuResult<ListMultimap<EntryCodeState, Credential>> {
        val pairResults = ArrayList<ListMultimap<EntryCodeState, Credential>>(4)

        // On failure the last known credentials are kept as the result of that step
        fun handleResult(result: AuResult<ListMultimap<EntryCodeState, Credential>>) = when (result) {
            is AuResult.Success -> pairResults.add(result.value)
            is AuResult.Failure -> {
                logger.error("got error while create pair for reset ${result.error.message}")
                // With no cache yet nothing is added, so if every step fails before any fetch, the
                // run ends in the NoSuchElementException failure below.
                credentialsByState?.let { pairResults.add(it) }
            }
        }

        CredentialCommandPair.DELETE.forEach { deletePair ->
            handleResult(applyCommand(deletePair, true))
        }
        targetState?.let {
            when (it) {
                EntryCodeState.NONE,
                EntryCodeState.CREATED,
                EntryCodeState.LOADED,
                EntryCodeState.UPDATING,
                EntryCodeState.ENABLING,
                -> {
                    CredentialCommandPair.LOAD.forEach { loadPair ->
                        handleResult(applyCommand(loadPair, true))
                    }
                }

                EntryCodeState.DISABLING, EntryCodeState.DISABLED -> {
                        CredentialCommandPair.LOAD.forEach { loadPair ->
                            handleResult(applyCommand(loadPair, true))
                        }
                    try {
                        // createCommandPairs can reject the state with IllegalArgumentException;
                        // the catch then keeps the cached map as this step's result, as a failed
                        // step does.
                        EntryCodeOperation.createCommandPairs(null, it)
                            .forEach { resetPair ->
                                handleResult(applyCommand(resetPair, true))
                            }
                    }catch (iae: IllegalArgumentException){
                        logger.error("got error while create pair for reset ${iae.message}")
                        credentialsByState?.let { pairResults.add(it) }
                    }
                }

                else -> logger.info("target state no need deal ")
            }
        }
        // last throws NoSuchElementException when no step produced a map, and that becomes a
        // Failure.
        return try {
            AuResult.Success(
                pairResults.last()
            )
        }catch (ex: NoSuchElementException){
            return AuResult.Failure(NoSuchElementException("can not find the element"))
        }

    }

    /**
     * Sends the credential's schedule through a schedule executor, only for locks that support
     * per-user schedules. Other locks get Success(true) with no request, even for a null
     * credential. The executor is built with the driver's current default transport mode, so after
     * a sync it follows the mode chosen there. It runs through an executor manager created for
     * this lock.
     */
    suspend fun scheduleEntryCode(entryCode: Credential?): AuResult<Boolean> {
        if (lock.supportsSchedulePerUser()) {
            if (entryCode == null) return AuResult.Failure(error = IllegalArgumentException("the entryCode is null"))
            val executorFactory = Injector.getAppEntryPoint().scheduleCoreExecutorFactory()
            val scheduleEntryCode = ScheduleCredential(
                    entryCode.user.userId,
                    lock.getID(),
                    entryCode.slot,
                    null,
                    entryCode.schedule,
            )
            val executor = executorFactory.create(ExecutorType.LoadIntentCommit.Schedule(
                    scheduleEntryCode,
                    lock,
                    defaultTransportMode,
                    entryCode.user.userId,
                    entryCode.slot,
                    entryCode.schedule,
            ))
            val executorManager = Injector.getAppEntryPoint().executorManagerFactory().create(lock)
            return executorManager.execute(executor)
        } else {
            return AuResult.Success(true)
        }
    }

    /**
     * Writes a credential to the lock over BLE as one ordered chain: remove the code, then, for
     * LOAD, UPDATE and ENABLE, set it again; any other command only removes. A null credential or
     * type is treated as PIN, giving key 0. Completable.concat runs the steps one after another,
     * and retry(1) resubscribes the whole chain once after an error, so the remove is sent again
     * too. Errors become EntryCodeSyncException: code 3 with "master key error" when the message
     * mentions KEYCODE_EXISTING_KEY, otherwise code 2.
     */
    suspend fun commitCode(targetCode: Credential?, command: StateCommand?): AuResult<Unit> {
        val completables = mutableListOf<Completable>()

        // default the access type to pin if it is null
        val pinCode = credentialTypeToPinCode(targetCode?.type ?: CredentialType.PIN)

        // first remove the target code from the lock
        val removeCompletable = lock.removeKeyCode(targetCode, pinCode).doOnComplete {
            logRemoved(targetCode)
        }
        completables.add(removeCompletable)

        // now set the target code on the lock
        when (command) {
            StateCommand.LOAD,
            StateCommand.UPDATE,
            StateCommand.ENABLE -> {
                // The set step has its own retries through RetryWithDelay, configured with
                // maxRetries 2 and a one-second duration, before the outer retry applies.
                val sendCommand = lock.sendSetKeyCode(targetCode, pinCode)
                        .retryWhen(
                                RetryWithDelay(
                                    maxRetries = 2,
                                    durationInMillis = 1,
                                    unit = TimeUnit.SECONDS
                                )
                        ).doOnComplete {
                            logAdded(targetCode)
                        }


                // set the full completable and this _should_ execute in order. For example, if updating a pin, DELETE the old pin
                // _then_ add the new one.
                completables.add(sendCommand)
            }
            else -> {
                logger.info("sendEntryCodeOverBLE ")
            }
        }
        try {
            val pendingCompletable = Completable.concat(completables).retry(1)

            pendingCompletable.await()
            return AuResult.Success(Unit)
        } catch (th: Throwable) {
            logger.error(th.message)
            var messageString = "error committing code"
            var errorCode = 2
            if (th.message?.contains("KEYCODE_EXISTING_KEY") == true) {
                messageString = "master key error"
                errorCode = 3
            }
            return AuResult.Failure(EntryCodeSyncException(message = messageString, code = errorCode))
        }
    }

    /**
     * Finishes credentials left pending in the cache after the main operation; with no cache it
     * returns Success at once. Pending credentials are ordered as deletes, disables, enables,
     * updates, then creates. Each one is pushed through a fresh Builder, whose execute uses
     * default flags and so also runs syncRemaining for its own last driver. Results of those runs
     * are not checked and Success is returned, but an exception rethrown by push escapes.
     */
    suspend fun syncRemaining(): AuResult<Unit> {
        logger.info("syncRemaining")
        return credentialsByState?.run {
            // first, execute any pending deletes or disables
            val orderedCredentialsToSync = mutableListOf<Credential>()
            orderedCredentialsToSync.addAll(get(EntryCodeState.DELETING))
            orderedCredentialsToSync.addAll(get(EntryCodeState.DISABLING))
            orderedCredentialsToSync.addAll(get(EntryCodeState.ENABLING))
            orderedCredentialsToSync.addAll(get(EntryCodeState.UPDATING))
            orderedCredentialsToSync.addAll(get(EntryCodeState.CREATED))
            logger.debug("we have ${orderedCredentialsToSync.size} codes to sync")
            // Credentials for which asCompletedState gives null are skipped.
            orderedCredentialsToSync.forEach { credential ->
                // first, set the credential state to its final state after the operation is applied
                EntryCodeState.asCompletedState(credential.state)?.let { newState ->
                    val completedCredential = Credential.copyCredential(credential, newState)
                    // The pending credential is passed as originalCredential and its copy in the
                    // completed state as the update.
                    Builder()
                        .push(completedCredential,
                            lock,
                            credential.user,
                            defaultTransportMode,
                            credential)
                        .execute()
                }
            }
            AuResult.Success(Unit)
        } ?: AuResult.Success(Unit)
    }

    // Requests a remote credential sync, trying up to three times with a pause between attempts,
    // then checks the sync result on success.
    suspend fun syncRemoteWithRetry(hideActivityLog: Boolean): AuResult<Unit> {
        // maxRetry counts retries, so the loop makes maxRetry + 1 = 3 attempts. The 2000 ms pause
        // runs only between attempts, never after the last.
        val maxRetry = 2
        val delayMs = 2000L
        var lastError: Exception? = null
        var lastResult: AuResult<SyncRequestResult>? = null

        for (attempt in 0..maxRetry) {
            try {
                val result = apiClientWrapper.syncRemoteCredentialsResult(
                    lock.getID(),
                    hideActivityLog
                )

                lastResult = result

                // A Failure result is kept as lastResult and retried like an exception; only a
                // Success stops the loop early.
                if (result is AuResult.Success) {
                    break
                }

            } catch (e: CancellationException) {
                // Cancellation and interruption are rethrown at once, so a cancelled coroutine is
                // not held in the retry loop.
                throw e
            } catch (e: InterruptedException) {
                throw e
            } catch (e: Exception) {
                lastError = e
                KTLOG.warn("Execution Failed", e)
            }

            if (attempt < maxRetry && delayMs > 0) {
                delay(delayMs)
            }
        }

        // lastResult is the latest returned result, not necessarily from the last attempt.
        // Example: attempt 0 returns a Failure and attempts 1 and 2 throw; that Failure is
        // returned. Only when all three attempts throw is an exception thrown, through
        // lastError.orDefault, with the attempt count in the message.
        val result = lastResult
            ?: throw lastError.orDefault("Execution failed after ${maxRetry + 1} attempts")

        // A successful request is still confirmed on the data stream by checkSyncResult, whose
        // result is returned.
        return when (result) {
            is AuResult.Success -> CredentialSyncDataChannel.checkSyncResult(
                dataStream = dataStreamMediator,
                syncRequestResult = result.value
            )
            is AuResult.Failure -> result
        }
    }

    /**
     * Applies one command pair to the server state for currentCredential and stores the returned
     * map as the cache. With manageState, the cached entries for the state the command leads to
     * are examined first, and a match reuses the cache with no server call. Without manageState,
     * the call is always made and currentCredential's state is set locally to the state that the
     * command and intention map to. The result is credentialsByState, or an empty ListMultimap
     * when that is null.
     */
    private suspend fun applyCommand(
        commandPair: CredentialCommandPair, manageState: Boolean = true, hideActivityLog: Boolean = false
    ): AuResult<ListMultimap<EntryCodeState, Credential>> {
        logger.debug("updating ${currentCredential?.slot} to $commandPair")
        var skipped = false
        var result: ListMultimap<EntryCodeState, Credential>? = null
        // check to see if we need to perform the action
        if (manageState) {
            val retrievedCredentialList =
                credentialsByState?.filter { EntryCodeState.fromStateCommand(commandPair.command, commandPair.intention) == it.key }
            if (retrievedCredentialList != null && retrievedCredentialList.isNotEmpty() && retrievedCredentialList.any { it == currentCredential }) {
                skipped = true
                result = credentialsByState
            }
        }

        if (!skipped) {
            try {
                result = BrabeFenAPIClient.updateEntryCodeState(
                    lock,
                    currentCredential,
                    commandPair.command,
                    commandPair.intention,
                    hideActivityLog
                ).await()
            } catch (throwable: Exception) {
                // HTTP 409 becomes an EntryCodeSyncException with code 0, and any other exception
                // is returned as a Failure. On both paths the cache and the credential's local
                // state are left unchanged.
                return when {
                    throwable is HttpException && throwable.code() == 409 -> AuResult.Failure(
                        EntryCodeSyncException(
                            throwable.message, 0
                        )
                    )
                    else -> AuResult.Failure(throwable)
                }

            }
        }

        if (!manageState) {
            currentCredential?.updateState(
                EntryCodeState.fromStateCommand(
                    commandPair.command, commandPair.intention
                )
            )
        }
        // Replaces the cache even when the call was skipped, in which case the same map is stored
        // again.
        credentialsByState = result
        return AuResult.Success(credentialsByState ?: ListMultimap())
    }

    /**
     * Update script: fetch, target the credential, then coreSyncOperation expecting LOADED. Over
     * BLE, the lock push removes the code before writing it again.
     */
    suspend fun update(targetCode: Credential?): AuResult<Unit> {
        logger.debug("starting UPDATE code script")

        // get current credentials
        val getCodesResult = fetchCredentialsFromApi(
            targetCode?.type
        )

        if (getCodesResult is AuResult.Failure) {
            logger.error("update -> getCurrentEntryCodes() with error ${getCodesResult.error.message}")
            return getCodesResult
        }

        currentCredential = targetCode

        return when (val stateResult = coreSyncOperation(EntryCodeState.LOADED)) {
            is AuResult.Success -> AuResult.Success(Unit)
            is AuResult.Failure -> stateResult
        }
    }

    /**
     * Returns a new, empty Builder each time; it shares no state with this driver.
     */
    fun builder() = Builder()

    /**
     * Collects EntryCodeOperations and runs them in order, each on its own driver.
     * loadUnityCodesAndExecute and syncCodesAndExecute replace operations wholesale, dropping
     * anything pushed before.
     */
    class Builder {
        private var operations = mutableListOf<EntryCodeOperation>()

        // Adds the operations built for changing originalCredential into update. A failure from
        // createStandardOperation is logged and rethrown to the caller, and nothing is added.
        // Returns the builder for chaining.
        fun push(update: Credential, lock: Lock, user: EntryCodeUser, transportMode: TransportMode, originalCredential: Credential? = null) = apply {
            EntryCodeOperation.createStandardOperation(originalCredential, update, lock = lock, user = user,  mode = transportMode).onSuccess {
                operations.addAll(it)
            }.onFailure {
                logger.error("fail to add new value to this builder, got error ${it.message}")
                throw it
            }
        }

        // Runs the operations in order. For each one, a new driver is created from the operation's
        // lock, user, command queue, sync flag and mode, and the script matching the head command
        // runs. The first failure closes BLE, reports metrics and is returned, so syncRemaining is
        // never reached. On success, only the last driver runs syncRemaining, is closed and
        // reports metrics, and Success is returned even when no script ran.
        suspend fun execute(syncEntryCodes: Boolean = true,
                            logBridgeOperationEvent: Boolean = true,
                            hideActivityLog: Boolean = false): AuResult<Unit> {

            if (operations.isEmpty()) {
                return AuResult.Success(Unit)
            }

            var targetSequence: EntryCodeSequenceDriverV2? = null
            // targetResult carries over between iterations: an operation whose head command is
            // NO_OP, or whose queue is empty, keeps the previous operation's result.
            var targetResult: AuResult<Unit>? = null
            // logs are drained from the lock only before the first operation
            var isFirstOperation = true
            for (op in operations) {
                val previousSequence = targetSequence
                if (previousSequence != null) {
                    // Moving to a different lock closes the previous BLE connection before the
                    // next driver connects; the same lock keeps the connection open for reuse.
                    // BLEWeakReference also lands in this branch, but closeBleConnection has
                    // nothing to close for it.
                    when (val mode = previousSequence.defaultTransportMode) {
                        is TransportMode.Seamless.PreferBLE,
                        is TransportMode.BLEOnly,
                        is TransportMode.BLEWeakReference -> {
                            if (previousSequence.lock == op.lock) {
                                logger.debug("same lock, use before connection")
                            } else {
                                // moving to another lock: close the previous BLE connection first
                                closeBleConnection(mode)
                                if (targetSequence?.usedBleTransportMode == true) {
                                    // The one-second pause is taken only when the previous driver
                                    // used a BLE mode; targetSequence still points to that
                                    // previous driver here.
                                    delay(1_000)
                                }
                            }
                        }
                        else -> logger.debug("un-support TransportMode")
                    }
                }

                // The operation's mode becomes the new driver's defaultTransportMode, and
                // op.commands becomes its command queue.
                val sequence = Injector.getAppEntryPoint()
                    .entryCodeSequenceDriverV2Factory()
                    .create(op.lock, op.target.user, op.commands, op.lockSyncRequired, op.mode)
                targetSequence = sequence
                if (isFirstOperation) {
                    // The drain result is ignored, so a failed drain does not stop the operation,
                    // though an exception thrown from it would.
                    sequence.drainLogsFromLock()
                    isFirstOperation = false
                }

                // peek only reads the head; scripts other than loadExisting pop it in
                // coreSyncOperation.
                val pair = op.commands.peek()
                if (pair != null) {
                    when (pair.command) {
                        StateCommand.NO_OP -> logger.debug("no need do job for NO_OP")
                        StateCommand.LOAD -> targetResult = sequence.create(op.target)
                        StateCommand.ENABLE -> targetResult = sequence.enable(op.target)
                        StateCommand.DISABLE -> targetResult = sequence.disable(op.target)
                        StateCommand.UPDATE -> targetResult = sequence.update(op.target)
                        StateCommand.DELETE -> targetResult = sequence.delete(op.target, hideActivityLog)
                        StateCommand.LOAD_EXISTING -> targetResult = sequence.loadExisting(op.mode, op.target, hideActivityLog)
                    }
                } else {
                    logger.debug("command is null")
                }

                val currentResult = targetResult
                // A failure stops the remaining operations and returns before syncRemaining,
                // closing the BLE connection first.
                if (currentResult is AuResult.Failure) {
                    closeBleConnection(sequence.defaultTransportMode)
                    if (logBridgeOperationEvent) {
                        logOperationBridgeEvent(op, sequence, currentResult)
                    }
                    submitOperationMetricsAndFinish(op, sequence, targetResult)
                    logger.error("execute got error " + currentResult.error.message)
                    return currentResult
                }
            }

            // Only the last driver's cache is used for syncRemaining, and its result is ignored;
            // the load and sync helpers pass false to skip it.
            if (syncEntryCodes) {
                logger.info("syncRemaining")
                targetSequence?.syncRemaining()
            }

            val lastSequence = targetSequence ?: return AuResult.Success(Unit)
            closeBleConnection(lastSequence.defaultTransportMode)
            if (lastSequence.usedBleTransportMode) {
                delay(1_000)
            }

            // Metrics are reported only when the last driver has a current credential; otherwise
            // Success is returned without them.
            val credential = lastSequence.currentCredential ?: return AuResult.Success(Unit)
            if (logBridgeOperationEvent) {
                logTargetBridgeEvent(credential, lastSequence.lock, lastSequence.user, targetSequence, targetResult)
            }
            submitTargetMetricsAndFinish(credential, lastSequence.lock, lastSequence.user, targetSequence, targetResult)
            return AuResult.Success(Unit)
        }

        /** Closes the BLE connection that [mode] holds, if it holds one. */
        private fun closeBleConnection(mode: TransportMode) {
            when (mode) {
                is TransportMode.Seamless.PreferBLE -> mode.BLEConnection.close()
                is TransportMode.BLEOnly -> mode.BLEConnection.close()
                else -> logger.debug("do not need close ble connection")
            }
        }

        // Replaces the operations with Unity operations for every LOADED credential, all over
        // BLEOnly on the given managed connection. Credentials whose operations cannot be built
        // are logged and dropped, and the built lists are flattened into one. execute(false) skips
        // syncRemaining.
        suspend fun loadUnityCodesAndExecute(
            codes: ListMultimap<EntryCodeState, Credential>,
            lock: Lock,
            managedLockConnection: ManagedLockConnection,
        ) : AuResult<Unit> {
            logger.debug("Syncing ${codes[EntryCodeState.LOADED].size} codes from server->Unity")
            operations = codes[EntryCodeState.LOADED].mapNotNull { credential ->
                when (val result = EntryCodeOperation.createUnityOperation(credential, lock, TransportMode.BLEOnly(managedLockConnection))) {
                    is AuResult.Success -> result.value
                    is AuResult.Failure -> {
                        logger.warn(result.error.message)
                        null
                    }
                }
            }.flatten().toMutableList()
            return execute(false)
        }

        // Wraps the suspend call in an Rx Single for Java callers; a success is mapped to true,
        // and a failure is logged and passed through.
        @Deprecated("this only for exist java file Rx flow")
        fun loadUnityCodesAndExecuteRx(
            codes: ListMultimap<EntryCodeState, Credential>,
            lock: Lock,
            managedLockConnection: ManagedLockConnection,
        ) : Single<AuResult<Boolean>> = rxSingle {
            return@rxSingle loadUnityCodesAndExecute(codes, lock, managedLockConnection).flatMap { AuResult.Success(true) }
                .onFailure {
                    logger.error("loadUnityCodesAndExecuteRx got error ${it.message}")
                }
        }

        // refresh is passed as hideActivityLog, while syncRemaining and bridge logging keep their
        // defaults.
        @Deprecated("this only for exist java file Rx flow")
        fun executeRx(refresh: Boolean) : Single<AuResult<Boolean>> = rxSingle {
            return@rxSingle execute(hideActivityLog = refresh).flatMap { AuResult.Success(true) }
                .onFailure {
                    logger.error("executeRx got error ${it.message}")
                }
        }

        fun hasElements() = operations.isNotEmpty()

        // Builds one sync operation per credential still pending on the server (CREATED, UPDATING,
        // ENABLING, DISABLING or DELETING). Credentials in any other state, and those whose
        // operation fails to build, are skipped. The list replaces earlier operations and runs
        // with execute(false), so syncRemaining is skipped.
        suspend fun syncCodesAndExecute(
            preExistingCodes: List<Credential>,
            lock: Lock,
            user: EntryCodeUser?,
            mode: TransportMode,
        ) : AuResult<Unit> {
            logger.debug("Syncing ${operations.size} entry codes from server->lock")
            operations = preExistingCodes.mapNotNull { credential ->
                when (credential.state) {
                    EntryCodeState.CREATED,
                    EntryCodeState.UPDATING,
                    EntryCodeState.ENABLING,
                    EntryCodeState.DISABLING,
                    EntryCodeState.DELETING -> Unit
                    else -> {
                        logger.debug("the credential state no need sync")
                        return@mapNotNull null
                    }
                }
                return@mapNotNull when (val result = EntryCodeOperation.createSyncOperation(credential, mode = mode, lock = lock, user = user)) {
                    is AuResult.Success -> result.value
                    is AuResult.Failure -> {
                        logger.warn("can not create a operation for this entry code")
                        null
                    }
                }
            }.toMutableList()
            return execute(false)
        }

        // Rx wrapper for Java callers; success is returned as Success(Unit) and a failure is
        // passed through.
        @Deprecated("this only for exist java file Rx flow")
        fun syncCodesAndExecuteRx(
            preExistingCodes: List<Credential>,
            lock: Lock,
            user: EntryCodeUser?,
            mode: TransportMode
        ) : Single<AuResult<Unit>> = rxSingle {
            return@rxSingle when (val result = syncCodesAndExecute(preExistingCodes, lock, user, mode)) {
                is AuResult.Success -> AuResult.Success(Unit)
                is AuResult.Failure -> result
            }
        }

        // Builds bridge metrics for the final credential and submits them as a JSON work request.
        // The previous state is the lock's stored entry code for this user and type, or NONE when
        // there is none; the new state is the credential's target state, or NONE.
        private suspend fun logTargetBridgeEvent(
            targetCode: Credential, lock: Lock, user: EntryCodeUser, sequenceDriver: EntryCodeSequenceDriverV2, result: AuResult<Unit>?
        ) {
            val deviceType = lock.deviceType.toString()
            val serial = lock.serial
            val entryCodeType = targetCode.type.name
            val currentState =
                lock.getEntryCode(User(user), targetCode.type)
                    .awaitSingleOrNull()?.state?.name ?: "NONE"
            val targetState = targetCode.state?.name ?: "NONE"
            val level = User(user).userRoleForLock(lock)?.toString()
            val operationStatus = result is AuResult.Success

            val metricsModel = BridgeOperationMetricsModel(
                deviceType = deviceType,
                deviceSerial = serial,
                entryCodeType = entryCodeType,
                prevState = currentState,
                newState = targetState,
                level = level,
                operationStatus = operationStatus,
                checkForOfflineBridge = AppFeaturesModel.enableCheckForBridgeIsOnline(),
                isHyperBridge = lock.bridge?.isHyperbridgeEnabled ?: false,
                usePhoneAsBridge = !sequenceDriver.usedBleTransportMode
            )

            WorkRequestSubmitter.submit(BridgeOperationMetrics(metricsModel).json())
        }

        // Builds the same report for a failed operation. Without a user, the stored code is not
        // looked up, so the previous state is NONE and the level is UNKNOWN. A user whose role
        // cannot be found also gives UNKNOWN.
        private suspend fun logOperationBridgeEvent(
            currentOperation: EntryCodeOperation, sequenceDriver: EntryCodeSequenceDriverV2, result: AuResult<Unit>?
        ) {
            val deviceType = currentOperation.lock.deviceType.toString()
            val serial = currentOperation.lock.serial
            val entryCodeType = currentOperation.target.type.name
            val currentState = when {
                currentOperation.user == null -> {
                    "NONE"
                }
                else -> {
                    currentOperation.lock.getEntryCode(
                        User(currentOperation.user), currentOperation.target.type
                    ).awaitSingleOrNull()?.state?.name ?: "NONE"
                }
            }
            val targetState = currentOperation.target.state?.toString() ?: "NONE"
            val level = when {
                currentOperation.user != null -> {
                    User(currentOperation.user).userRoleForLock(currentOperation.lock)?.name
                        ?: "UNKNOWN"
                }
                else -> {
                    "UNKNOWN"
                }
            }
            val operationStatus = result is AuResult.Success

            val metricsModel = BridgeOperationMetricsModel(
                deviceType = deviceType,
                deviceSerial = serial,
                entryCodeType = entryCodeType,
                prevState = currentState,
                newState = targetState,
                level = level,
                operationStatus = operationStatus,
                checkForOfflineBridge = AppFeaturesModel.enableCheckForBridgeIsOnline(),
                isHyperBridge = currentOperation.lock.bridge?.isHyperbridgeEnabled ?: false,
                usePhoneAsBridge = !sequenceDriver.usedBleTransportMode
            )

            WorkRequestSubmitter.submit(BridgeOperationMetrics(metricsModel).json())
        }

        // Reports the outcome of a credential change as a metrics work request.
        private suspend fun submitTargetMetricsAndFinish(target: Credential, lock: Lock, user: EntryCodeUser, sequence: EntryCodeSequenceDriverV2, result: AuResult<Unit>?) {
            val operation: String = target.type.name
            // The stored entry code is requested twice, once for its state and once for its
            // schedule. An absent code gives NONE for the state and the string "null" for the
            // schedule, since toString on a null value yields "null".
            val previousState: String = lock.getEntryCode(User(user), target.type).awaitSingleOrNull()
                ?.state?.name ?: "NONE"
            val desiredState: String = if (target.state == null) "NONE" else target.state?.name.toString()
            val deviceType: String = lock.deviceType.toString()
            val serial: String = lock.serial
            // isBle and isConnect stay null when no transport mode was recorded, for example when
            // the driver needed no lock sync.
            val isBle: Boolean? = sequence.transportMode?.isBleTransportMode()
            val isConnect: Boolean? = sequence.transportMode?.isConnectTransport()
            val isSuccess: Boolean = result is AuResult.Success
            val userRole: String? = User(user).userRoleForLock(lock)?.toString()
            val previousSchedule: String = lock.getEntryCode(User(user), target.type).awaitSingleOrNull()?.schedule.toString()
            val newSchedule: String? = if (target.schedule == null) "null" else target.schedule.toString()
            val supportsSchedules: Boolean = lock.supportsSchedulePerUser()

            val data: CredentialMetricsModel = CredentialMetricsModel(
                operation,
                previousState,
                desiredState,
                deviceType,
                serial,
                isBle,
                isConnect,
                isSuccess,
                userRole,
                previousSchedule,
                newSchedule,
                supportsSchedules
            )

            WorkRequestSubmitter.submit(CredentialMetrics(data).json())
        }

        // Reports the outcome of an entry code operation; without a user the stored code is not looked up.
        private suspend fun submitOperationMetricsAndFinish(
            op: EntryCodeOperation,
            sequence: EntryCodeSequenceDriverV2,
            result: AuResult<Unit>?
        ) {
            val operation: String = op.target.type.name
            val previousState: String =
                op.user
                    ?.let {
                        op.lock.getEntryCode(User(it), op.target.type).awaitSingleOrNull()
                            ?.state
                            ?.name
                    } ?: "NONE"
            val desiredState: String =
                if (op.target.state == null) "NONE" else op.target.state.toString()
            val deviceType: String = op.lock.deviceType.toString()
            val serial: String = op.lock.serial
            val isBle: Boolean? = sequence.transportMode?.isBleTransportMode()
            val isConnect: Boolean? = sequence.transportMode?.isConnectTransport()
            val isSuccess: Boolean = result is AuResult.Success
            val userRole: String? = op.user
                ?.let {
                    User(it)
                        .userRoleForLock(op.lock)
                        ?.name
                }
                ?: "UNKNOWN"
            // previousSchedule is an empty string without a user, but the string "null" when the
            // user has no stored code.
            val previousSchedule: String =
                op.user?.let {
                    op.lock.getEntryCode(User(it), op.target.type).awaitSingleOrNull()?.schedule.toString()
                } ?: ""
            val newSchedule: String =
                if (op.target.schedule == null) "null" else op.target.schedule.toString()
            val supportsSchedules: Boolean = op.lock.supportsSchedulePerUser()

            val data: CredentialMetricsModel =
                CredentialMetricsModel(
                    operation,
                    previousState,
                    desiredState,
                    deviceType,
                    serial,
                    isBle,
                    isConnect,
                    isSuccess,
                    userRole,
                    previousSchedule,
                    newSchedule,
                    supportsSchedules
                )

            WorkRequestSubmitter.submit(CredentialMetrics(data).json())
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(
            lock: Lock,
            user: EntryCodeUser,
            commands: java.util.Deque<CredentialCommandPair>,
            lockSyncRequired: Boolean,
            requestedTransportMode: TransportMode
        ) : EntryCodeSequenceDriverV2
    }

    companion object {
        private const val BLE_DEFAULT_SHUT_DOWN = 1000L

        /**
         * Shared by the driver and Builder, and named by the class's simple name.
         */
        val logger: Logger = LoggerFactory.getLogger(EntryCodeSequenceDriverV2::class.java.simpleName)

        private fun logAdded(credential: Credential?) {
            logger.debug("added ${credential?.slot} from lock")
        }
        private fun logRemoved(credential: Credential?) {
            logger.debug("removed ${credential?.slot} from lock")
        }

        /**
         * Unchecked cast: only the Map itself is checked at runtime, not its key and value types.
         * The wrapped map is recorded on v through recordCodes before it is returned, which is how
         * fetchCredentialsFromApi refreshes the cache.
         */
        @Suppress("UNCHECKED_CAST")
        private fun fromSuccess(v: EntryCodeSequenceDriverV2, it: AuResult.Success<*>): ListMultimap<EntryCodeState, Credential> =
            ListMultimap(it.value as Map<EntryCodeState, List<Credential>>).also(v::recordCodes)
    }
}
