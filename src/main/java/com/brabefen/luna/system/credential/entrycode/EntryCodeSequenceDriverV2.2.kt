package com.brabefen.luna.system.credential.entrycode

import biweekly.util.ListMultimap
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.system.credential.ChooseTransportModeForLockUseCase
import com.brabefen.luna.system.credential.CredentialCommandPair
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.rx2.await
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Deque

class EntryCodeSequenceDriverV2 constructor (
    val lock: Lock,
    var user: EntryCodeUser,
    val commandQueue: Deque<CredentialCommandPair>,
    var currentCredential: Credential? = null,
    var usedBleTransportMode: Boolean = false,
    val credentialRepository: CredentialRepository,
    val apiClientWrapper: BrabeFenAPIClientWrapper,
    val chooseTransportModeUseCase: ChooseTransportModeForLockUseCase,
    val dataStreamMediator: RxDataStreamMediator,
) {
    var transportMode: TransportMode? = null
    /**
     * Computed once at construction. It is true if any queued command is not SCHEDULE, so an empty
     * or SCHEDULE-only queue turns off transport selection.
     */
    val lockSyncRequired = commandQueue.filterNot { it.second == EntryCodeResourceMode.SCHEDULE }.isNotEmpty()
    /**
     * transportMode is still null when this runs, so this always starts as TransportMode.default;
     * only drainLogsFromLock replaces it later.
     */
    var defaultTransportMode: TransportMode = transportMode ?: TransportMode.default

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(EntryCodeSequenceDriverV2::class.java)
    }

    suspend fun drainLogsFromLock(): AuResult<Unit> {
        // Standalone locks skip selection and draining entirely.
        if (lock.capabilities?.standalone == true) return AuResult.Success(Unit)

        val localTransportMode = selectTransportMode(defaultTransportMode)
        logger.debug("Should we drain logs? Mode is $localTransportMode")
        if (localTransportMode?.isBleStrongReference == true) {
            // Force establishing a new BLE connection if needed.
            if (localTransportMode.shouldUseBleConnection(lock)) {
                // The BLE mode becomes the default requested by later selectTransportMode calls.
                defaultTransportMode = localTransportMode
                logger.debug("beginning to drain logs from lock")
                val numUnreadEvents = lock.sendGetNumUnreadLockEvents().await()
                (0..numUnreadEvents).forEach {
                    logger.debug("draining event $it")
                    // Each event is fetched and posted on its own. A failure is only logged, so
                    // the loop continues and the method still returns Success.
                    try {
                        val event = lock.sendGetLockLog().await()
                        BrabeFenAPIClient.postLockEventData(lock.id, event).await()
                    } catch (e: Throwable) {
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

    suspend fun selectTransportMode(requestTransport: TransportMode?): TransportMode? {
        // A null mode makes drainLogsFromLock take its non-BLE branch and succeed without touching
        // the lock.
        if (!lockSyncRequired) return null

        return chooseTransportModeUseCase(lock, requestTransport).also {
            transportMode = it
            // Once set, this flag is never cleared here, so it records whether any selection chose
            // BLE.
            if (it?.isBleTransportMode == true) usedBleTransportMode = true
        }
    }

    suspend fun enable(targetCode: Credential?): AuResult<Unit> {
        logger.debug("starting ENABLE code script")

        val response = fetchCredentialsFromApi(targetCode?.type)
        if (response is AuResult.Failure) {
            logger.error("enable -> getCurrentEntryCodes() with error ${response.error.message}")
            return AuResult.Failure(response.error)
        }

        // Set only after the fetch succeeds, because checkPinInState matches against this
        // credential's PIN.
        currentCredential = targetCode

        return when (val result = advanceToState(EntryCodeState.LOADED)) {
            is AuResult.Success -> AuResult.Success(Unit)
            is AuResult.Failure -> AuResult.Failure(result.error)
        }
    }

    suspend fun checkPinInState(
        globalState: ListMultimap<EntryCodeState, Credential>,
        expected: EntryCodeState?,
    ): AuResult<Boolean> {
        logger.debug("looking for PIN in state: {}", expected)
        // With no current credential this is null, and credentials without a PIN then count as
        // matches.
        val pin = currentCredential?.pin

        var result: Boolean
        // With no expected state, the check passes only if the PIN is absent from every state.
        if (expected == null) {
            result = true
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

        // Fetch the state again and repeat the check on the new response.
        return when (val response = collectPairsForState(expected)) {
            is AuResult.Success -> checkPinInState(response.value, expected)
            is AuResult.Failure -> AuResult.Failure(response.error)
        }
    }

}
