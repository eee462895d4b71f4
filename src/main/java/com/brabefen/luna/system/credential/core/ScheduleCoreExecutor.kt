/*
 * Fits a schedule update into CoreExecutor's load flow. The job's Schedule record supplies the
 * user, slot, PIN and schedule. The update intent and commit go through putAndFind, and the lock
 * step writes the updated code record with sendSetKeyCodeSchedule. Unlike the lock-read kinds,
 * loads may use the bridge. Every delete step fails, because this class removes nothing.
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
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.rx2.await
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Puts a new schedule on a user's entry code: the server's update intent with the schedule, then the lock
 * (the schedule written to the code's slot over Bluetooth, or the server's sync through the bridge), then the
 * server's commit. A slot of -1 stands for each of the user's entry codes on the lock.
 */
class ScheduleCoreExecutor @AssistedInject constructor(
    credentialRepository: CredentialRepository,
    apiClient: BrabeFenAPIClientWrapper,
    chooseTransportModeForLockUseCase: ChooseTransportModeForLockUseCase,
    dataStream: RxDataStreamMediator,
    @Assisted executorType: ExecutorType<Credential>
) : CoreExecutor(credentialRepository, apiClient, chooseTransportModeForLockUseCase, dataStream, executorType) {

    /**
     * The caller gives the job, and putAndFind fails unless that job is a
     * LoadIntentCommit.Schedule.
     */
    @AssistedFactory
    interface Factory {
        fun create(executorType: ExecutorType<Credential>): ScheduleCoreExecutor
    }

    /**
     * Reads the job given at construction, not the step passed to each method, so the PIN and
     * schedule come from the original Schedule job. The result is null for any other job.
     */
    private fun schedule(): ExecutorType.LoadIntentCommit.Schedule? = executorType as? ExecutorType.LoadIntentCommit.Schedule

    /** Puts [pair] for the entry code of [userId] in [slot] with the new schedule; answers the code in [expect]. */
    private suspend fun putAndFind(lockId: String, userId: String, slot: Int, pair: CredentialCommandPair, expect: EntryCodeState): AuResult<*> {
        // Without a Schedule job there is no PIN or schedule to send, so no request is made.
        val job = schedule() ?: return AuResult.Failure(IllegalArgumentException("The job must be ExecutorType.LoadIntentCommit.Schedule"))
        // Each request carries the code's PIN and the new schedule, for the intent and the commit
        // alike.
        val result = apiClient.putCredentialForUser(
            CredentialInput(
                lockId = lockId,
                userId = userId,
                credentialType = CredentialType.PIN,
                credentialSlot = slot,
                intention = pair.intention.toString(),
                command = pair.command.toString(),
                pin = job.scheduleCredential.pin,
                schedule = job.entryCodeSchedule
            )
        )
        // Searches the list for expect for a PIN of the user; a slot of -1 accepts any slot, and
        // the first match wins. Example: with slot -1 and codes in slots 2 and 5, the one listed
        // first is answered, and only that record goes on to the lock and commit steps.
        return when (result) {
            is AuResult.Failure -> result
            is AuResult.Success -> result.value[expect]
                ?.firstOrNull { it.user.userId == userId && it.type == CredentialType.PIN && (slot == -1 || it.slot == slot) }
                ?.let { AuResult.Success(it) }
                ?: AuResult.Failure(Error("The server did not list the entry code as ${expect.name}"))
        }
    }

    /**
     * Any exception from the lock command, including a failed await, becomes a Failure, and
     * CoreExecutor returns it before the commit.
     */
    private suspend fun sendToLock(send: suspend () -> Any): AuResult<*> = try {
        AuResult.Success(send())
    } catch (e: Throwable) {
        LOG.error("schedule command to the lock failed: ${e.message}")
        AuResult.Failure(e)
    }

    /** A new schedule replaces the old one in place: nothing is cleared first. */
    override suspend fun clearCredentialBeforeLoadIntent(currentType: ExecutorType.LoadIntentCommit): AuResult<*> = AuResult.Success(true)

    /**
     * Only the Schedule variant carries the slot and user, so a Credential job gets a Failure.
     */
    override suspend fun getSlotAndUserId(currentType: ExecutorType.LoadIntentCommit): AuResult<*> {
        if (currentType !is ExecutorType.LoadIntentCommit.Schedule) {
            return AuResult.Failure(IllegalArgumentException("The pre execute type must be ExecutorType.LoadIntentCommit.Schedule"))
        }
        // A schedule with no associated user ends the job before any server request.
        val userId = currentType.associatedPinUserId ?: return AuResult.Failure(IllegalArgumentException("No user for the schedule"))
        // The slot is not checked, so -1 or any other value from the job goes to the intent step
        // as it is.
        return AuResult.Success(currentType.credentialSlot to userId)
    }

    /**
     * The first UPDATE pair, sent with the schedule. Success means the server lists the code as
     * UPDATING, and that record is carried into the lock and commit steps.
     */
    override suspend fun executorLoadIntentAPI(currentType: ExecutorType.LoadIntentCommit, slot: Int, otherUserId: String): AuResult<*> =
        putAndFind(currentType.lock.id, otherUserId, slot, CredentialCommandPair.UPDATE[0], EntryCodeState.UPDATING)

    override suspend fun executorLoadCommitAPI(currentType: ExecutorType.LoadCommit): AuResult<*> {
        val code = currentType.innerCredential
        val userId = code.user.userId ?: return AuResult.Failure(IllegalArgumentException("No user for the schedule"))
        // The commit uses the second UPDATE pair and expects LOADED, using the slot of the
        // UPDATING record rather than the job's slot.
        return putAndFind(code.lockID, userId, code.slot, CredentialCommandPair.UPDATE[1], EntryCodeState.LOADED)
    }

    override suspend fun executorLoadBle(currentType: ExecutorType.LoadCommit): AuResult<*> {
        if (currentType !is ExecutorType.LoadCommit.Credential) {
            return AuResult.Failure(IllegalArgumentException("The pre execute type must be ExecutorType.LoadCommit.Credential"))
        }
        // Sends the whole UPDATING record from the intent step to the lock.
        return sendToLock { currentType.lock.sendSetKeyCodeSchedule(currentType.innerCredential).await() }
    }

    override suspend fun executorLoadBle(currentType: ExecutorType.LoadOnly): AuResult<*> {
        if (currentType !is ExecutorType.LoadOnly.Credential) {
            return AuResult.Failure(IllegalArgumentException("The pre execute type must be ExecutorType.LoadOnly.Credential"))
        }
        return sendToLock { currentType.lock.sendSetKeyCodeSchedule(currentType.innerCredential).await() }
    }

    /**
     * When Bluetooth isn't chosen, CoreExecutor asks for a sync and waits for the lock to report
     * it, with no separate server commit.
     */
    override fun supportRemoteLoad(): Boolean = true

    /**
     * Both load variants ask for the same sync of the record's lock.
     */
    override suspend fun requestBridgeLoadSync(currentType: ExecutorType.LoadCommit): AuResult<*> = requestSync(currentType.innerCredential.lockID)

    override suspend fun requestBridgeLoadSync(currentType: ExecutorType.LoadOnly): AuResult<*> = requestSync(currentType.innerCredential.lockID)

    /**
     * Sync requests from this class always have hideActivityLog false, and an empty or error
     * response becomes a Failure.
     */
    private suspend fun requestSync(lockId: String): AuResult<*> =
        when (val result = apiClient.syncRemoteCredentials(lockId = lockId, hideActivityLog = false)) {
            is ApiEmptyResponse, is ApiErrorResponse -> AuResult.Failure(Error("remote sync request fail"))
            is ApiSuccessResponse -> AuResult.Success(result.body)
        }

    /** A schedule job removes no entry code. */
    override fun hasDeleteBle(): Boolean = false

    /**
     * These four delete steps all fail if reached. CoreExecutor reaches them only for a clear job,
     * or when clearCredentialBeforeLoadIntent clears records, which this class never does.
     */
    override suspend fun executorDeleteIntentAPI(currentType: ExecutorType.DeleteIntentCommit): AuResult<*> =
        AuResult.Failure(UnsupportedOperationException("A schedule job removes no entry code"))

    override suspend fun executorDeleteBle(currentType: ExecutorType.DeleteCommit): AuResult<*> =
        AuResult.Failure(UnsupportedOperationException("A schedule job removes no entry code"))

    override suspend fun executorDeleteCommitAPI(currentType: ExecutorType.DeleteCommit): AuResult<*> =
        AuResult.Failure(UnsupportedOperationException("A schedule job removes no entry code"))

    override suspend fun requestBridgeDeleteSync(currentType: ExecutorType.DeleteCommit): AuResult<*> =
        AuResult.Failure(UnsupportedOperationException("A schedule job removes no entry code"))

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(ScheduleCoreExecutor::class.java)
    }
}
