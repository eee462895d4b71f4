package com.brabefen.luna.system.credential.entrycode

import biweekly.util.ListMultimap
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.system.credential.ChooseTransportModeForLockUseCase
import com.brabefen.luna.system.credential.CredentialCommandPair
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.utils.AuResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.Deque
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EntryCodeSequenceDriverV2 @AssistedInject constructor(
    private val dataStream: RxDataStreamMediator,
    private val chooseTransportModeForLockUseCase: ChooseTransportModeForLockUseCase,
    private val credentialRepository: CredentialRepository,
    private val apiClient: BrabeFenAPIClientWrapper,

    @Assisted private val lock: Lock,
    @Assisted private var user: EntryCodeUser,
    @Assisted private val commands: Deque<CredentialCommandPair>,
    @Assisted private val lockSyncRequired: Boolean,
    @Assisted private var requestedTransportMode: TransportMode,
) {

    /**
     * Stays null until a fetch succeeds, and each successful fetch replaces it.
     */
    private var credentialsByState: ListMultimap<EntryCodeState, Credential>? = null

    private var currentCredential: Credential? = null

    private var usedBleTransportMode: Boolean = false
    private var transportMode : TransportMode? = null
    private var hasPendingCodes = false

    @Suppress("UNCHECKED_CAST")
    suspend fun create(requestedCode: Credential): AuResult<Unit> {
        logger.debug("starting CREATE code script")
        val type = requestedCode.type

        // A failed fetch returns before currentCredential is changed.
        when (val getEntryCodesResult = fetchCredentialsFromApi(type)) {
            is AuResult.Failure -> {
                logger.error("create -> getCurrentEntryCodes() with error ${getEntryCodesResult.error.message}")
                return getEntryCodesResult as AuResult.Failure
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
                    // An unverified code that already has a slot is used as given, with no PIN
                    // request.
                    currentCredential = requestedCode
                }
            }
        } catch (e: Exception) {
            return AuResult.Failure(e)
        }

        // Runs after currentCredential has been chosen. An exception here becomes a Failure
        // instead of escaping create.
        try {
            ensureUnverifiedUser(type)
        } catch (e: Exception) {
            return AuResult.Failure(e)
        }

        // Scheduling runs even when verification fails. When both fail, the verification failure
        // is the one returned.
        val verifyResult = verifyEntryCodeState(EntryCodeState.LOADED, false)
        val scheduledResult = schedulePerUser(currentCredential)

        // at this point if one failed we want the fail result
        return (
                if(verifyResult is AuResult.Success && scheduledResult is AuResult.Success) AuResult.Success(Unit)
                else if(verifyResult is AuResult.Failure) verifyResult
                else if(scheduledResult is AuResult.Failure) scheduledResult
                else AuResult.Failure(IllegalStateException("the create execute with wrong state"))
                )
    }

    private fun recordCodes(map: ListMultimap<EntryCodeState, Credential>) {
        credentialsByState = map
        hasPendingCodes = false
        // An empty map leaves hasPendingCodes false and still replaces the previous snapshot.
        if (map.isEmpty) { return }
        // Every state other than LOADED and DISABLED counts as pending.
        val pendingStates = map.keySet().filter { it != EntryCodeState.LOADED && it != EntryCodeState.DISABLED }
        pendingStates.forEach {
            val codes = map.get(it)
            // Kotlin's forEach is inline, so this return leaves recordCodes at the first pending
            // state with credentials, not just the lambda.
            if (codes.isNotEmpty()) { hasPendingCodes = true; return }
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun delete(targetCode: Credential?, hideActivityLog: Boolean = false): AuResult<Unit> {
        logger.debug("starting DELETE code script")

        // A null targetCode passes a null type to the fetch.
        val type = targetCode?.type

        when (val getEntryCodesResult = fetchCredentialsFromApi(type)) {
            is AuResult.Failure -> {
                logger.error("delete -> getCurrentEntryCodes() with error ${getEntryCodesResult.error.message}")
                return getEntryCodesResult as AuResult.Failure
            }
            else -> {}
        }

        currentCredential = targetCode

        // Delete passes no target state, unlike create (LOADED) and disable (DISABLED).
        return when (val verifyResult = verifyEntryCodeState(null, hideActivityLog)) {
            is AuResult.Success -> { AuResult.Success(Unit) }
            is AuResult.Failure -> verifyResult
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun disable(targetCode: Credential?): AuResult<Unit> {
        logger.debug("starting DISABLE code script")

        val type = targetCode?.type

        when(val getEntryCodesResult = fetchCredentialsFromApi(type)) {
            is AuResult.Failure -> {
                logger.error("disable -> getCurrentEntryCodes() with error ${getEntryCodesResult.error.message}")
                return getEntryCodesResult as AuResult.Failure
            }
            else -> {}
        }

        currentCredential = targetCode

        // Relies on the default for the second argument, unlike create and delete.
        return when (val verifyCodeResult = verifyEntryCodeState(EntryCodeState.DISABLED)) {
            is AuResult.Success -> { AuResult.Success(Unit) }
            is AuResult.Failure -> verifyCodeResult
        }
    }

    companion object {
        private const val BLE_DEFAULT_SHUT_DOWN = 1000L

        val logger: Logger = LoggerFactory.getLogger(EntryCodeSequenceDriverV2::class.java.simpleName)

        private fun logAdded(credential: Credential?) {
            logger.debug("added ${credential?.slot} from lock")
        }
        private fun logRemoved(credential: Credential?) {
            logger.debug("removed ${credential?.slot} from lock")
        }

        @Suppress("UNCHECKED_CAST")
        private fun fromSuccess(v: EntryCodeSequenceDriverV2, it: AuResult.Success<*>): ListMultimap<EntryCodeState, Credential> =
            ListMultimap(it.value as Map<EntryCodeState, List<Credential>>).also(v::recordCodes)
    }
}
