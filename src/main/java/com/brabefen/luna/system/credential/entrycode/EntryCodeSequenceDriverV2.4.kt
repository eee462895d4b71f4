package com.brabefen.luna.system.credential.entrycode

import biweekly.util.ListMultimap
import com.brabefen.luna.Injector
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.schedule.ScheduleCredential
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.system.credential.ChooseTransportModeForLockUseCase
import com.brabefen.luna.system.credential.CredentialCommandPair
import com.brabefen.luna.system.credential.StateCommand
import com.brabefen.luna.system.credential.core.ExecutorType
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.utils.AuResult
import com.august.ble2.exceptions.BluetoothException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.ArrayDeque
import java.util.Deque

/**
 * Drives one entry code for one lock and user; the mutable fields hold state between steps, so one
 * instance should not run calls concurrently.
 */
internal class EntryCodeSequenceDriverV2(
    val dataStreamMediator: RxDataStreamMediator,
    val chooseTransportModeForLock: ChooseTransportModeForLockUseCase,
    val credentialRepository: CredentialRepository,
    val apiClient: BrabeFenAPIClientWrapper,
    val lock: Lock,
    var entryCodeUser: EntryCodeUser,
    var defaultTransportMode: TransportMode,
) {
    var entryCode: Credential? = null
    /**
     * Fallback result for any step in collectPairsForState that fails.
     */
    var credentialsByState: ListMultimap<EntryCodeState, Credential>? = null
    var currentTransportMode: TransportMode? = null
    val commandQueue: Deque<CredentialCommandPair> = ArrayDeque()

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(EntryCodeSequenceDriverV2::class.java)
    }

    /**
     * Bridge modes sync remotely and ignore command. BLE modes commit the entryCode field, not a
     * parameter, so it must be set first.
     */
    suspend fun pushEntryCodeToLock(transportMode: TransportMode, command: StateCommand, hideActivityLog: Boolean): AuResult<Unit> {
        logger.debug("pushing entry code |${entryCode?.slot} to lock")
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
                // Only strong-reference BLE modes need a live connection first. Weak references
                // commit straight away.
                if (transportMode.isBleStrongReference()) {
                    val connectionEstablished = transportMode.shouldUseBleConnection(lock)

                    if (connectionEstablished) {
                        logger.debug("Established BLE connection!")
                    } else {
                        logger.debug("Established new BLE connection failed")
                        // Returns before commitCode, so nothing is sent to the lock.
                        return AuResult.Failure(BluetoothException("Established new BLE connection failed"))
                    }
                }
                commitCode(entryCode, command)
            }
        }
    }

    /**
     * DELETE pairs always run, then LOAD pairs for the listed states, plus reset pairs when
     * disabling. Only the last collected map is returned. A null targetState runs only the
     * deletes.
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
                // If credentialsByState is null, a failed step adds nothing, so pairResults can
                // stay empty.
                credentialsByState?.let { pairResults.add(it) }
            }
        }

        CredentialCommandPair.DELETE.forEach { deletePair ->
            handleResult(executeCommandPair(deletePair, true))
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
                        handleResult(executeCommandPair(loadPair, true))
                    }
                }

                EntryCodeState.DISABLING, EntryCodeState.DISABLED -> {
                        CredentialCommandPair.LOAD.forEach { loadPair ->
                            handleResult(executeCommandPair(loadPair, true))
                        }
                    // An IllegalArgumentException here ends the reset steps early and falls back
                    // to credentialsByState.
                    try {
                        EntryCodeOperation.createCommandPairs(null, it)
                            .forEach { resetPair ->
                                handleResult(executeCommandPair(resetPair, true))
                            }
                    }catch (iae: IllegalArgumentException){
                        logger.error("got error while create pair for reset ${iae.message}")
                        credentialsByState?.let { pairResults.add(it) }
                    }
                }

                else -> logger.info("target state no need deal ")
            }
        }
        // last() throws when no step added a result, for example every step failed with no
        // fallback. That case becomes a Failure.
        return try {
            AuResult.Success(
                pairResults.last()
            )
        }catch (ex: NoSuchElementException){
            return AuResult.Failure(NoSuchElementException("can not find the element"))
        }

    }

    /**
     * Locks without per-user schedules report success without doing anything, even for a null
     * entryCode.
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
            // Uses defaultTransportMode, not currentTransportMode.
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
}
