/*
 * Carries out the fingerprint-specific steps of the credential load and delete flows that
 * CoreExecutor drives. Server steps call apiClient.putCredentialForUser with a FINGER
 * CredentialInput. Each takes its intention and command from CredentialCommandPair: index 0 for
 * the intent steps and index 1 for the commit steps. Each then checks the state-keyed map that
 * comes back for the credential it expects. Lock steps send register or unregister commands
 * through the lock and await the Rx Single. Loading over the remote bridge is always refused,
 * while bridge deletion asks the server to sync remote credentials; every outcome is wrapped in
 * AuResult and failures are logged.
 */
package com.brabefen.luna.system.credential.core

import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialInput
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.intermediary.AppFeaturesModel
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
 * Built only through the assisted Factory below: the ExecutorType is supplied at creation time,
 * the other dependencies are injected, and all of them are passed straight to CoreExecutor.
 */
@StabilityInferred(parameters = 1)
class FingerprintCoreExecutor @AssistedInject constructor(
    credentialRepository: CredentialRepository,
    apiClient: BrabeFenAPIClientWrapper,
    chooseTransportModeForLockUseCase: ChooseTransportModeForLockUseCase,
    dataStream: RxDataStreamMediator,
    @Assisted executorType: ExecutorType<Credential>
) :
    CoreExecutor(
        credentialRepository,
        apiClient,
        chooseTransportModeForLockUseCase,
        dataStream,
        executorType
    ) {

    /**
     * One logger shared by every instance; each failure path below logs through it before
     * returning.
     */
    companion object {
        val LOG: Logger = LoggerFactory.getLogger(FingerprintCoreExecutor::class.java)
    }

    /**
     * Rejects any LoadIntentCommit that is not the Credential subtype, then asks the server to
     * create a fingerprint in the given slot for otherUserId. Success needs a matching entry in
     * the CREATED list of the reply: for slot 3 and user "u1" there must be a FINGER credential in
     * state CREATED with user id "u1" and slot 3.
     */
    @VisibleForTesting
    override suspend fun executorLoadIntentAPI(
        currentType: ExecutorType.LoadIntentCommit,
        slot: Int,
        otherUserId: String
    ): AuResult<*> {
        if (currentType !is ExecutorType.LoadIntentCommit.Credential) {
            val error =
                IllegalArgumentException("The pre execute type must be ExecutorType.LoadIntentCommit.Credential")
            LOG.error(error.message)
            return AuResult.Failure(error)
        }
        // shouldUpdateVerificationState is true when the multiple-fingerprint feature is on and
        // null otherwise, never false, so the field is left unset rather than negated.
        return when (
            val result = apiClient.putCredentialForUser(
                CredentialInput(
                    lockId = currentType.lock.id,
                    userId = otherUserId,
                    credentialType = CredentialType.FINGER,
                    credentialSlot = slot,
                    intention = CredentialCommandPair.LOAD[0].intention.toString(),
                    command = CredentialCommandPair.LOAD[0].command.toString(),
                    shouldUpdateVerificationState = if (AppFeaturesModel.isMultipleFingerprintEnabled()) true else null
                )
            )
        ) {
            is AuResult.Success -> {
                // A missing CREATED key and a list with no match both leave callResult null, and
                // both end in the same Failure.
                val callResult = result.value[EntryCodeState.CREATED]?.run {
                    findCredential(this, EntryCodeState.CREATED, otherUserId, slot)
                }
                if (callResult != null) {
                    AuResult.Success(callResult)
                } else {
                    val error =
                        Error("Call api success ,but can not find the result at right list")
                    LOG.error(error.message)
                    return AuResult.Failure(error)
                }
            }
            is AuResult.Failure -> {
                // The API failure is passed back unchanged so the caller sees the original error.
                LOG.error("Got error " + result.error.message + " when call API")
                result
            }
        }
    }

    /**
     * The commit counterpart of the load intent: it sends LOAD[1] and takes lock, user and slot
     * from innerCredential, which is assumed to be the credential the intent step produced.
     * Success needs that user and slot to show up in the LOADED list of the reply.
     */
    @VisibleForTesting
    override suspend fun executorLoadCommitAPI(currentType: ExecutorType.LoadCommit): AuResult<*> {
        return when (
            val result = apiClient.putCredentialForUser(
                CredentialInput(
                    lockId = currentType.innerCredential.lockID,
                    userId = currentType.innerCredential.user.userId,
                    credentialType = CredentialType.FINGER,
                    credentialSlot = currentType.innerCredential.slot,
                    intention = CredentialCommandPair.LOAD[1].intention.toString(),
                    command = CredentialCommandPair.LOAD[1].command.toString(),
                    shouldUpdateVerificationState = if (AppFeaturesModel.isMultipleFingerprintEnabled()) true else null
                )
            )
        ) {
            is AuResult.Success -> {
                val callResult = result.value[EntryCodeState.LOADED]?.run {
                    findCredential(
                        this,
                        EntryCodeState.LOADED,
                        currentType.innerCredential.user.userId,
                        currentType.innerCredential.slot
                    )
                }
                if (callResult != null) {
                    return AuResult.Success(callResult)
                } else {
                    val error =
                        Error("Call api success ,but can not find the result at right list")
                    LOG.error(error.message)
                    return AuResult.Failure(error)
                }
            }
            is AuResult.Failure -> {
                LOG.error("Call api got error " + result.error.message)
                result
            }
        }
    }

    /**
     * Returns the first credential whose user id, state, FINGER type and slot all match. A null or
     * empty list gives null straight away, and when several entries match, the earliest one in the
     * list wins.
     */
    fun findCredential(
        credentials: List<Credential>?,
        aimState: EntryCodeState,
        otherUserId: String?,
        credentialSlot: Int
    ): Credential? {
        if (credentials.isNullOrEmpty()) return null
        return credentials.firstOrNull {
            (it.user.userId == otherUserId) &&
                it.state == aimState &&
                it.type == CredentialType.FINGER &&
                (it.slot == credentialSlot)
        }
    }

    /**
     * Sends the register command for innerCredential's slot to the lock, with the other arguments
     * fixed at 1, 0 and null, and suspends until the Single completes. Any error the Single raises
     * is caught, logged and returned as Failure instead of being thrown.
     */
    @VisibleForTesting
    override suspend fun executorLoadBle(currentType: ExecutorType.LoadCommit): AuResult<*> {
        if (currentType !is ExecutorType.LoadCommit.Credential) {
            return AuResult.Failure(IllegalArgumentException(" the pre execute type must be ExecutorType.LoadCommit.Credential "))
        }
        val single = currentType.lock.sendRegisterCredential(currentType.innerCredential.slot, 1, 0, null)
        try {
            val result = single.await()
            return AuResult.Success(result)
        } catch (e: Throwable) {
            LOG.error("Load command to lock fail " + e.message)
            return AuResult.Failure(e)
        }
    }

    /**
     * Returning false marks fingerprints as not loadable over the remote bridge; both
     * requestBridgeLoadSync overloads below only return a Failure.
     */
    override fun supportRemoteLoad(): Boolean {
        return false
    }

    /**
     * Reaching this means a remote transport was chosen for a fingerprint load; it logs and fails
     * without calling the server.
     */
    override suspend fun requestBridgeLoadSync(currentType: ExecutorType.LoadOnly): AuResult<*> {
        LOG.error("we can't load a fingerprint by remote bridge, you must have wrong transport here")
        return AuResult.Failure(Error("we can't load a fingerprint by remote bridge, you must have wrong transport here"))
    }

    @VisibleForTesting
    override suspend fun requestBridgeLoadSync(currentType: ExecutorType.LoadCommit): AuResult<*> {
        LOG.error("we can't load a fingerprint by remote bridge, you must have wrong transport here")
        return AuResult.Failure(Error("we can't load a fingerprint by remote bridge, you must have wrong transport here"))
    }

    /**
     * Same lock command as the LoadCommit overload, but guarded by the LoadOnly.Credential subtype
     * instead.
     */
    override suspend fun executorLoadBle(currentType: ExecutorType.LoadOnly): AuResult<*> {
        if (currentType !is ExecutorType.LoadOnly.Credential) {
            return AuResult.Failure(IllegalArgumentException(" the pre execute type must be ExecutorType.LoadOnly.Credential "))
        }
        val single = currentType.lock.sendRegisterCredential(currentType.innerCredential.slot, 1, 0, null)
        try {
            val result = single.await()
            return AuResult.Success(result)
        } catch (e: Throwable) {
            LOG.error("Load command to lock fail " + e.message)
            return AuResult.Failure(e)
        }
    }

    /**
     * Lets callers create an executor for a specific ExecutorType while the other constructor
     * arguments come from injection.
     */
    @AssistedFactory
    interface Factory {
        fun create(executorType: ExecutorType<Credential>): FingerprintCoreExecutor
    }

    /**
     * Before a new load intent, removes the target user's FINGER credentials that are still
     * CREATED or DELETING on this lock. In invite mode the target is cachedUnverifiedUserId; if
     * that is null there is nothing to clear and the result is Success(true). Otherwise the target
     * is user.userID.
     */
    @VisibleForTesting
    override suspend fun clearCredentialBeforeLoadIntent(currentType: ExecutorType.LoadIntentCommit): AuResult<*> {
        if (currentType !is ExecutorType.LoadIntentCommit.Credential) {
            val error =
                IllegalArgumentException("The pre execute type must be ExecutorType.LoadIntentCommit.Credential")
            LOG.error(error.message)
            return AuResult.Failure(error)
        }
        val matchedList = when {
            currentType.isInvite -> {
                currentType.cachedUnverifiedUserId?.run {
                    credentialRepository.getCredentialByTypeAndUserId(
                        lockId = currentType.lock.id,
                        userId = this,
                        credentialType = CredentialType.FINGER
                    )
                } ?: run {
                    // This early return leaves the whole function, so no repository lookup or
                    // clearing happens.
                    LOG.debug("no need clear credential")
                    return AuResult.Success(true)
                }
            }
            else -> {
                credentialRepository.getCredentialByTypeAndUserId(
                    lockId = currentType.lock.id,
                    userId = currentType.user.userID,
                    credentialType = CredentialType.FINGER
                )
            }
        }

        // A repository failure is returned as-is; no credential is cleared in that case.
        when (matchedList) {
            is AuResult.Failure -> {
                return matchedList
            }
            is AuResult.Success -> {
                // LOADED credentials are left alone; only entries in CREATED or DELETING state are
                // cleared. For example, a user holding one LOADED and one DELETING fingerprint has
                // only the DELETING one cleared.
                val filterList = matchedList.value.filter {
                    it.state == EntryCodeState.CREATED || it.state == EntryCodeState.DELETING
                }
                // Clears run one at a time in list order. A failure stops the loop, and
                // credentials cleared before it stay cleared.
                for (credential in filterList) {
                    val tmpResult = executeClearCredential(
                        credential = credential,
                        lock = currentType.lock,
                        transportMode = currentType.transportMode
                    )

                    // if one clear error, we do not need loop and break now
                    if (tmpResult is AuResult.Failure) {
                        return AuResult.Failure(tmpResult.error)
                    }
                }
            }
        }

        // Also reached when the filtered list is empty, so having nothing to clear counts as
        // success.
        return AuResult.Success(true)
    }

    /**
     * Returning true signals that fingerprint deletion includes a lock command; executorDeleteBle
     * below supplies it.
     */
    override fun hasDeleteBle(): Boolean {
        return true
    }

    /**
     * Starts deletion with DELETE[0] and forwards hideActivityLog so the server can keep the
     * action out of the lock activity log. Success needs the credential to appear in the DELETING
     * list of the reply.
     */
    @VisibleForTesting
    override suspend fun executorDeleteIntentAPI(currentType: ExecutorType.DeleteIntentCommit): AuResult<*> {
        val result = apiClient.putCredentialForUser(
            CredentialInput(
                lockId = currentType.innerCredential.lockID,
                userId = currentType.innerCredential.user.userId,
                credentialType = CredentialType.FINGER,
                credentialSlot = currentType.innerCredential.slot,
                intention = CredentialCommandPair.DELETE[0].intention.toString(),
                command = CredentialCommandPair.DELETE[0].command.toString(),
                shouldUpdateVerificationState = if (AppFeaturesModel.isMultipleFingerprintEnabled()) true else null,
                hideFromLockActivityLog = currentType.hideActivityLog
            )
        )

        when (result) {
            is AuResult.Success -> {
                val callResult = result.value[EntryCodeState.DELETING]?.run {
                    findCredential(
                        this,
                        EntryCodeState.DELETING,
                        currentType.innerCredential.user.userId,
                        currentType.innerCredential.slot
                    )
                }
                if (callResult != null) {
                    return AuResult.Success(callResult)
                } else {
                    val error =
                        Error("Call api success ,but can not find the result at right list")
                    LOG.error(error.message)
                    return AuResult.Failure(error)
                }
            }
            is AuResult.Failure -> {
                LOG.error("Call api got error " + result.error.message)
                return result
            }
        }
    }

    /**
     * Finishes deletion with DELETE[1]. The user id must be non-null here, because the !! throws
     * otherwise.
     */
    @VisibleForTesting
    override suspend fun executorDeleteCommitAPI(currentType: ExecutorType.DeleteCommit): AuResult<*> {
        val otherUserId = currentType.innerCredential.user.userId
        val credentialSlot = currentType.innerCredential.slot
        val result =
            apiClient.putCredentialForUser(
                CredentialInput(
                    lockId = currentType.innerCredential.lockID,
                    userId = otherUserId!!,
                    credentialType = CredentialType.FINGER,
                    credentialSlot = currentType.innerCredential.slot,
                    intention = CredentialCommandPair.DELETE[1].intention.toString(),
                    command = CredentialCommandPair.DELETE[1].command.toString(),
                    shouldUpdateVerificationState = if (AppFeaturesModel.isMultipleFingerprintEnabled()) true else null,
                    hideFromLockActivityLog = currentType.hideActivityLog
                )
            )
        when (result) {
            is AuResult.Success -> {
                // Here success means the credential is gone: it must be absent from both the
                // LOADED and the DELETING lists, and a missing key counts as absent.
                val dbCreateOrDeleteResult = result.value[EntryCodeState.LOADED]?.run {
                    findCredential(
                        this,
                        EntryCodeState.LOADED,
                        otherUserId,
                        credentialSlot
                    )
                }
                val dbCreateOrDeletingResult = result.value[EntryCodeState.DELETING]?.run {
                    findCredential(
                        this,
                        EntryCodeState.DELETING,
                        otherUserId,
                        credentialSlot
                    )
                }
                // If the credential still shows up in either list, the Failure message tells the
                // caller to try again.
                if (dbCreateOrDeleteResult == null && dbCreateOrDeletingResult == null) {
                    return AuResult.Success(true)
                } else {
                    val error =
                        Error("Call api success ,but can not find the result still at loaded list or deleting list ,we need try again")
                    LOG.error(error.message)
                    return AuResult.Failure(error)
                }
            }
            is AuResult.Failure -> {
                LOG.error("Call api got error " + result.error.message)
                return result
            }
        }
    }

    /**
     * Sends the unregister command with a fixed first argument of 1 and the credential's slot,
     * then awaits it. Any thrown error becomes a Failure.
     */
    @VisibleForTesting
    override suspend fun executorDeleteBle(currentType: ExecutorType.DeleteCommit): AuResult<*> {
        try {
            val result = currentType.lock.sendUnregisterCredential(1, currentType.innerCredential.slot).await()
            return AuResult.Success(result)
        } catch (e: Throwable) {
            LOG.error("Load command to lock fail " + e.message)
            return AuResult.Failure(e)
        }
    }

    /**
     * Gives back a Pair of slot and user id for the load intent. For a normal user the server
     * returns a slot and the user id is the current user's own; shouldCreateUserIfNotFound follows
     * the same true-or-null rule as above. In invite mode the server creates an unverified user
     * for the credential, and both values come from its reply.
     */
    @VisibleForTesting
    override suspend fun getSlotAndUserId(currentType: ExecutorType.LoadIntentCommit): AuResult<*> {
        if (currentType !is ExecutorType.LoadIntentCommit.Credential) {
            val error =
                IllegalArgumentException("The pre execute type must be ExecutorType.LoadIntentCommit.Credential")
            LOG.error(error.message)
            return AuResult.Failure(error)
        }

        if (!currentType.isInvite) {
            when (
                val slot = apiClient.getCredentialSlotForUser(
                    lockId = currentType.lock.id,
                    userId = currentType.user.userID,
                    credentialType = CredentialType.FINGER,
                    shouldCreateUserIfNotFound = if (AppFeaturesModel.isMultipleFingerprintEnabled()) true else null
                )
            ) {
                is AuResult.Success -> {
                    LOG.debug("not the invite mode (master/owner/guest), got the slot success")
                    return AuResult.Success(slot.value.slot to currentType.user.userID)
                }
                is AuResult.Failure -> {
                    LOG.error("not the invite mode (master/owner/guest), got the slot fail")
                    // The Failure from the slot lookup is returned unchanged.
                    return slot
                }
            }
        } else {
            when (
                val slotAndUserId = apiClient.createUnverifiedUsersForCredential(
                    credentialType = CredentialType.FINGER,
                    user = currentType.user,
                    lockId = currentType.lock.id
                )
            ) {
                is AuResult.Success -> {
                    LOG.debug("isInvite (credential only user), get slot and userID success")
                    return AuResult.Success(slotAndUserId.value.slot to slotAndUserId.value.userId)
                }
                is AuResult.Failure -> {
                    LOG.error("isInvite (credential only user), got slot and user id fail")
                    return slotAndUserId
                }
            }
        }
    }

    /**
     * Asks the server to sync remote credentials for the lock, passing hideActivityLog along. An
     * empty response counts as a failure just like an error response; only a success response
     * gives its body back as Success.
     */
    @VisibleForTesting
    override suspend fun requestBridgeDeleteSync(currentType: ExecutorType.DeleteCommit): AuResult<*> {
        val result = apiClient.syncRemoteCredentials(
            lockId = currentType.lock.id,
            hideActivityLog = currentType.hideActivityLog
        )
        when (result) {
            is ApiEmptyResponse,
            is ApiErrorResponse -> {
                LOG.error("remote sync request fail")
                return AuResult.Failure(Error("remote sync request fail"))
            }
            is ApiSuccessResponse -> {
                return AuResult.Success(result.body)
            }
        }
    }
}
