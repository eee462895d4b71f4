/*
 * Carries out each step of a CoreExecutor job for a credential the lock enrols itself. Server
 * steps go through putAndFind, which sends an intention/command pair for a user's slot and answers
 * with the credential the server then lists in the expected state. CoreExecutor passes that record
 * into the next step. Lock steps go through sendToLock, which turns a thrown exception into a
 * Failure. Before a new load, any CREATED or DELETING record of the same user and kind is removed
 * with the full delete flow. Loads never use the bridge, while deletes may.
 */
package com.brabefen.luna.system.credential.core

import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialInput
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.system.credential.ChooseTransportModeForLockUseCase
import com.brabefen.luna.system.credential.CredentialCommandPair
import com.brabefen.luna.utils.AuResult
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiSuccessResponse
import kotlinx.coroutines.rx2.await
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Credentials the lock reads itself when told to enrol one in a slot (over Bluetooth only, like fingerprints): RFID
 * cards and faces. The server keeps the credential's state (created, loaded, deleting). [bleType] is the lock's
 * credential-type code, [noun] names the credential in errors.
 */
abstract class LockReadCredentialCoreExecutor(
    credentialRepository: CredentialRepository,
    apiClient: BrabeFenAPIClientWrapper,
    chooseTransportModeForLockUseCase: ChooseTransportModeForLockUseCase,
    dataStream: RxDataStreamMediator,
    executorType: ExecutorType<Credential>,
    private val credentialType: CredentialType,
    private val bleType: Int,
    private val noun: String,
) : CoreExecutor(credentialRepository, apiClient, chooseTransportModeForLockUseCase, dataStream, executorType) {

    /** The first credential of this kind of [userId] in [slot] and [state] among [credentials]. */
    private fun findCredential(credentials: List<Credential>?, state: EntryCodeState, userId: String?, slot: Int): Credential? =
        credentials?.firstOrNull { it.user.userId == userId && it.state == state && it.type == credentialType && it.slot == slot }

    /** Puts [intention]/[command] for the credential of [userId] in [slot]; answers the matching credential in [expect]. */
    private suspend fun putAndFind(
        lockId: String, userId: String, slot: Int, pair: CredentialCommandPair, expect: EntryCodeState, hideActivityLog: Boolean = false,
    ): AuResult<*> {
        // The intention and command come from the pair given, so the same request serves the load
        // intent, load commit and delete intent; only the state looked for in the answer differs.
        val result = apiClient.putCredentialForUser(
            CredentialInput(
                lockId = lockId,
                userId = userId,
                credentialType = credentialType,
                credentialSlot = slot,
                intention = pair.intention.toString(),
                command = pair.command.toString(),
                hideFromLockActivityLog = hideActivityLog
            )
        )
        // The answer maps each state to a list of credentials, and only the list for expect is
        // searched for this kind, user and slot. Example: after a load intent for slot 3, the
        // CREATED list must hold this type's credential of that user in slot 3, or the step fails
        // even though the request itself succeeded.
        return when (result) {
            is AuResult.Failure -> result
            is AuResult.Success -> findCredential(result.value[expect], expect, userId, slot)?.let { AuResult.Success(it) }
                ?: AuResult.Failure(Error("The server did not list the $noun as ${expect.name}"))
        }
    }

    /**
     * The lambda runs inside a try, so a lock command that throws, such as an awaited Rx call that
     * errors, comes back as a Failure. CoreExecutor returns that Failure, which stops the job
     * before any server commit.
     */
    private suspend fun sendToLock(send: suspend () -> Any): AuResult<*> = try {
        AuResult.Success(send())
    } catch (e: Throwable) {
        LOG.error("$noun command to the lock failed: ${e.message}")
        AuResult.Failure(e)
    }

    /**
     * Only the Credential variant carries the user and invite fields used here, so a Schedule job
     * gets a Failure.
     */
    override suspend fun clearCredentialBeforeLoadIntent(currentType: ExecutorType.LoadIntentCommit): AuResult<*> {
        if (currentType !is ExecutorType.LoadIntentCommit.Credential) {
            return AuResult.Failure(IllegalArgumentException("The pre execute type must be ExecutorType.LoadIntentCommit.Credential"))
        }
        // For an invite the cached id is used. When it is null there is no user to look up, so the
        // step succeeds with nothing cleared.
        val userId = if (currentType.isInvite) currentType.cachedUnverifiedUserId ?: return AuResult.Success(true) else currentType.user.userID
        // Reads this user's credentials of this kind on the lock from the repository; a failed
        // lookup stops the load.
        return when (val found = credentialRepository.getCredentialByTypeAndUserId(currentType.lock.id, userId, credentialType)) {
            is AuResult.Failure -> found
            is AuResult.Success -> {
                // One left half-enrolled or half-deleted is removed before a new one is enrolled.
                for (credential in found.value.filter { it.state == EntryCodeState.CREATED || it.state == EntryCodeState.DELETING }) {
                    // Each leftover record goes through CoreExecutor's full clear (delete intent,
                    // lock or bridge, commit) with no callback, one after another, and the first
                    // failure ends both the loop and the load.
                    val cleared = executeClearCredential(credential, currentType.lock, currentType.transportMode)
                    if (cleared is AuResult.Failure) return AuResult.Failure(cleared.error)
                }
                AuResult.Success(true)
            }
        }
    }

    /**
     * CoreExecutor.load destructures the returned pair into the slot and user id that it passes to
     * executorLoadIntentAPI.
     */
    override suspend fun getSlotAndUserId(currentType: ExecutorType.LoadIntentCommit): AuResult<*> {
        if (currentType !is ExecutorType.LoadIntentCommit.Credential) {
            return AuResult.Failure(IllegalArgumentException("The pre execute type must be ExecutorType.LoadIntentCommit.Credential"))
        }
        return if (!currentType.isInvite) {
            // For an existing user, the server answers with the slot and the user keeps its own
            // id.
            when (val slot = apiClient.getCredentialSlotForUser(lockId = currentType.lock.id, userId = currentType.user.userID, credentialType = credentialType)) {
                is AuResult.Success -> AuResult.Success(slot.value.slot to currentType.user.userID)
                is AuResult.Failure -> slot
            }
        } else {
            // For an invite, the server creates the user and answers with both its id and the
            // slot, so the credential goes to that new user instead of currentType.user.
            when (val created = apiClient.createUnverifiedUsersForCredential(credentialType = credentialType, user = currentType.user, lockId = currentType.lock.id)) {
                is AuResult.Success -> AuResult.Success(created.value.slot to created.value.userId)
                is AuResult.Failure -> created
            }
        }
    }

    /**
     * The first LOAD pair is the intent. Success means the server now lists the credential as
     * CREATED, and that record becomes the inner credential of the lock and commit steps.
     */
    override suspend fun executorLoadIntentAPI(currentType: ExecutorType.LoadIntentCommit, slot: Int, otherUserId: String): AuResult<*> =
        putAndFind(currentType.lock.id, otherUserId, slot, CredentialCommandPair.LOAD[0], EntryCodeState.CREATED)

    /**
     * The commit uses the second LOAD pair and expects LOADED. The lock, user and slot are read
     * back from the record the intent step returned, whose user id must not be null.
     */
    override suspend fun executorLoadCommitAPI(currentType: ExecutorType.LoadCommit): AuResult<*> {
        val credential = currentType.innerCredential
        return putAndFind(credential.lockID, credential.user.userId!!, credential.slot, CredentialCommandPair.LOAD[1], EntryCodeState.LOADED)
    }

    override suspend fun executorLoadBle(currentType: ExecutorType.LoadCommit): AuResult<*> {
        if (currentType !is ExecutorType.LoadCommit.Credential) {
            return AuResult.Failure(IllegalArgumentException("The pre execute type must be ExecutorType.LoadCommit.Credential"))
        }
        // Tells the lock to enrol in the credential's slot with this kind's type code; the last
        // two arguments are always 0 and null.
        return sendToLock { currentType.lock.sendRegisterCredential(currentType.innerCredential.slot, bleType, 0, null).await() }
    }

    /**
     * Sends the same command for a load-only job, which reaches the lock with no server intent or
     * commit around it.
     */
    override suspend fun executorLoadBle(currentType: ExecutorType.LoadOnly): AuResult<*> {
        if (currentType !is ExecutorType.LoadOnly.Credential) {
            return AuResult.Failure(IllegalArgumentException("The pre execute type must be ExecutorType.LoadOnly.Credential"))
        }
        return sendToLock { currentType.lock.sendRegisterCredential(currentType.innerCredential.slot, bleType, 0, null).await() }
    }

    /** The lock reads the credential itself, so it can't be enrolled through the bridge. */
    override fun supportRemoteLoad(): Boolean = false

    /**
     * CoreExecutor.load checks supportRemoteLoad first, so a load job without Bluetooth fails
     * before it reaches this step.
     */
    override suspend fun requestBridgeLoadSync(currentType: ExecutorType.LoadCommit): AuResult<*> =
        AuResult.Failure(Error("A $noun can't be enrolled through the bridge"))

    /**
     * CoreExecutor.loadOnly calls this with no supportRemoteLoad check, so a LoadOnly job that
     * can't use Bluetooth ends here with a Failure.
     */
    override suspend fun requestBridgeLoadSync(currentType: ExecutorType.LoadOnly): AuResult<*> =
        AuResult.Failure(Error("A $noun can't be enrolled through the bridge"))

    /**
     * Over Bluetooth, a delete first sends the unregister command to the lock, and the server
     * commit runs only if that command succeeds.
     */
    override fun hasDeleteBle(): Boolean = true

    /**
     * The first DELETE pair marks the credential for removal, and hideActivityLog is carried
     * through. CoreExecutor passes the DELETING record found here into the lock and commit steps.
     */
    override suspend fun executorDeleteIntentAPI(currentType: ExecutorType.DeleteIntentCommit): AuResult<*> {
        val credential = currentType.innerCredential
        return putAndFind(credential.lockID, credential.user.userId!!, credential.slot, CredentialCommandPair.DELETE[0], EntryCodeState.DELETING, currentType.hideActivityLog)
    }

    /**
     * The command names only the type code and slot, not the user.
     */
    override suspend fun executorDeleteBle(currentType: ExecutorType.DeleteCommit): AuResult<*> =
        sendToLock { currentType.lock.sendUnregisterCredential(bleType, currentType.innerCredential.slot).await() }

    override suspend fun executorDeleteCommitAPI(currentType: ExecutorType.DeleteCommit): AuResult<*> {
        val credential = currentType.innerCredential
        val userId = credential.user.userId
        // Doesn't use putAndFind, because success here means the credential is no longer listed,
        // not that it is found in some state.
        val result = apiClient.putCredentialForUser(
            CredentialInput(
                lockId = credential.lockID,
                userId = userId!!,
                credentialType = credentialType,
                credentialSlot = credential.slot,
                intention = CredentialCommandPair.DELETE[1].intention.toString(),
                command = CredentialCommandPair.DELETE[1].command.toString(),
                hideFromLockActivityLog = currentType.hideActivityLog
            )
        )
        // Example: after the commit for slot 3, if the LOADED or DELETING list still holds this
        // kind's credential of the user in slot 3, the delete is reported as failed. If both lists
        // lack it or are absent, the result is Success(true).
        return when (result) {
            is AuResult.Failure -> result
            is AuResult.Success -> {
                // Deleted once the credential is neither loaded nor still being deleted.
                val left = findCredential(result.value[EntryCodeState.LOADED], EntryCodeState.LOADED, userId, credential.slot)
                    ?: findCredential(result.value[EntryCodeState.DELETING], EntryCodeState.DELETING, userId, credential.slot)
                if (left == null) AuResult.Success(true) else AuResult.Failure(Error("The server still lists the $noun; try again"))
            }
        }
    }

    /**
     * Used when the lock is reached through the bridge: the server is asked to sync the lock's
     * credentials. CoreExecutor.syncThroughBridge then checks a success body and waits for the
     * lock to report that sync complete. An empty or error response becomes a Failure.
     */
    override suspend fun requestBridgeDeleteSync(currentType: ExecutorType.DeleteCommit): AuResult<*> =
        when (val result = apiClient.syncRemoteCredentials(lockId = currentType.lock.id, hideActivityLog = currentType.hideActivityLog)) {
            is ApiEmptyResponse, is ApiErrorResponse -> AuResult.Failure(Error("remote sync request fail"))
            is ApiSuccessResponse -> AuResult.Success(result.body)
        }

    /**
     * The RFID and face executors share this one logger, named after the base class.
     */
    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(LockReadCredentialCoreExecutor::class.java)
    }
}
