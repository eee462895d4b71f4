package com.brabefen.luna.system.credential.entrycode

import biweekly.util.ListMultimap
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.model.entrycode.UnverifiedEntryCodeUser
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.orchestra.util.map
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.system.credential.ChooseTransportModeForLockUseCase
import com.brabefen.luna.system.credential.CredentialCommandPair
import com.brabefen.luna.system.credential.StateCommand
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.rx2.await
import org.slf4j.Logger
import java.util.Deque
import java.util.concurrent.TimeoutException

/**
 * Drives the core sync that applies queued credential commands to the server state and pushes them
 * to the lock, plus helpers for unverified users, credential fetching and PIN requests.
 */
internal class EntryCodeSequenceDriverV2(
        private val dataStreamMediator: RxDataStreamMediator,
        private val chooseTransportModeUseCase: ChooseTransportModeForLockUseCase,
        private val credentialRepository: CredentialRepository,
        private val apiClientWrapper: BrabeFenAPIClientWrapper,
        private val lock: Lock,
        var user: EntryCodeUser,
        private val commandQueue: Deque<CredentialCommandPair>,
        private val lockSyncRequired: Boolean,
        private var defaultTransportMode: TransportMode
) {

    companion object {
        private val logger: Logger = getLogger()
    }

    var currentCredential: Credential? = null
    private var isSyncing = false
    private var credentialsByState: ListMultimap<EntryCodeState, Credential>? = null
    var transportMode: TransportMode? = null
    var usedBleTransportMode = false

    private suspend fun coreSyncOperation(expectedResult: EntryCodeState, hideActivityLog: Boolean): AuResult<Boolean> {
        logger.debug("beginning core operation; expecting result $expectedResult at the end")

        // with more than one queued command, the first one is applied to the server state
        // before anything is pushed to the lock
        if (commandQueue.size != 1) {
            // peekFirst returns null on an empty queue, so with no commands nothing is applied to
            // the server here. With exactly one command, that command is applied to the server
            // only once, after the lock push.
            val peekResult = commandQueue.peekFirst()
            if (peekResult != null) {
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
        val lockPushResult = if (tmOfLock == null) {
            logger.debug("No lock sync required")
            AuResult.Success(Unit)
        } else {
            // The chosen mode becomes the default passed to selectTransportMode on later syncs.
            defaultTransportMode = tmOfLock
            pushEntryCodeToLock(tmOfLock, command = firstCommand.getCommand(), hideActivityLog = hideActivityLog)
        }

        if (lockPushResult is AuResult.Failure) {
            // After a timeout the lock may or may not have taken the command, so credentials are
            // reloaded from the API. The reload result is ignored and the timeout failure is still
            // returned.
            if (lockPushResult.error is TimeoutException) {
                fetchCredentialsFromApi(currentCredential?.getType())
            }
            return lockPushResult
        }

        // update server state:
        // without a lock sync or with a non-connect transport the next queued command is applied to the server state,
        // otherwise the credentials are reloaded from the API.
        val result = when {
            // With two or more commands, the head was already applied above and the next one is
            // applied now. With a single command, the queue is empty at this point, so
            // firstCommand itself is applied.
            tmOfLock == null || !tmOfLock.isConnectTransport() -> {
                val command = if (commandQueue.isNotEmpty()) {
                    commandQueue.pop()
                } else {
                    firstCommand
                }
                // On failure, the credentials are refetched only as a best effort. The original
                // failure, not the refetch result, becomes the result.
                val updateResult = applyCommand(command, manageState = false, hideActivityLog = hideActivityLog)
                when (updateResult) {
                    is AuResult.Success -> recordCodes(updateResult.value)
                    is AuResult.Failure -> {
                        // if there's a problem, we update on a best-effort basis by restoring with data from the server
                        fetchCredentialsFromApi(currentCredential?.getType())
                    }
                }
                updateResult
            }
            else -> {
                logger.debug("Transport mode is $tmOfLock: sending command ${firstCommand.getCommand()} to server")
                // Here the fetched credentials stand in for the server update, and no queued
                // command is applied.
                fetchCredentialsFromApi(currentCredential?.getType())
            }
        }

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
        return try {
            credentialRepository.getCredentialsFromApi(lockId = lock.getID(), credentialType = type)
                    .map { it.toCodeMultimap() }
        } catch (e: Exception) {
            AuResult.Failure(e)
        }
    }

    /**
     * Ensure that the EntryCode has a valid user or an unverified user
     * @param type the type of the entryCode
     */
    private suspend fun ensureUnverifiedUser(type: CredentialType?) {
        // A user attached to the current credential replaces the driver's user before the id
        // check.
        currentCredential?.user?.let {
            user = it
        }

        // A user that already has an id needs no unverified user created.
        if (user.userId != null) return

        val unverifiedResponse = BrabeFenAPIClient.createUnverifiedEntryCodeUser(UnverifiedEntryCodeUser.from(user), lock,
                type)
                .await()

        val codeUser = EntryCodeUser(unverifiedResponse.firstName, unverifiedResponse.lastName, unverifiedResponse.userId, null)

        // set new values in returned object and local unverifiedUser
        currentCredential?.user = codeUser
        user = codeUser
    }

    /**
     * Converts a CredentialType to a byte key; types without a key map to -1.
     */
    private fun credentialTypeToPinCode(credentialType: CredentialType): Byte {
        // For example, PIN and ASSOCIATED_PIN give 0, INSIDE_DOOR_PIN gives 5, and any other type
        // gives -1.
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
        logger.debug("loading existing code: ${target.getSlot()}")
        // target is only logged; the lock receives the LOAD command.
        return pushEntryCodeToLock(mode, command = StateCommand.LOAD, hideActivityLog = hideActivityLog)
    }

    /**
     * Requests a pin for the lock and assigns it, with its slot, to the provided credential.
     * @param requestedCode the credential
     */
    private suspend fun requestPinForCredential(requestedCode: Credential): Credential {
        // get a new pin code
        var pinRequestPair = BrabeFenAPIClient.generatePinForLock(lock, User(user), requestedCode.getType()).await()
        // A pin already set on the credential is kept, and the generated pin is used only when
        // none exists.
        if (requestedCode.getPin() == null) {
            requestedCode.setPin(pinRequestPair.first)
        }
        // The slot is overwritten whenever the response carries one, even if the credential
        // already had a slot.
        if (pinRequestPair.second != null) {
            requestedCode.setSlot(pinRequestPair.second!!.toInt())
        }

        // Later API fetches take their credential type from currentCredential.
        currentCredential = requestedCode
        return requestedCode
    }

}
