/*
 * Carries out the add and delete steps for palm credentials on a lock. It pairs server calls made
 * through apiClient with Bluetooth register and unregister commands sent through the lock object,
 * and every step returns an AuResult instead of throwing. Adding a credential uses the LOAD[0]
 * intention and command, which should produce a CREATED record, and then LOAD[1], which should
 * produce a LOADED record. Deleting uses DELETE[0], which should leave the record DELETING, and
 * then DELETE[1], after which the record must be gone. findPalmCredential checks each server reply
 * by user, state, type and slot, and loading through the remote bridge is always refused.
 */
package com.brabefen.luna.system.credential.core

import androidx.annotation.VisibleForTesting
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
 * Overrides the CoreExecutor hooks for the palm type. The injected dependencies are handed
 * straight to the base class, and each instance supplies only executorType, through Factory.
 */
class PalmCoreExecutor @AssistedInject constructor(
    credentialRepository: CredentialRepository,
    apiClient: BrabeFenAPIClientWrapper,
    chooseTransportModeForLockUseCase: ChooseTransportModeForLockUseCase,
    dataStream: RxDataStreamMediator,
    @Assisted executorType: ExecutorType<Credential>
) : CoreExecutor(credentialRepository, apiClient, chooseTransportModeForLockUseCase, dataStream, executorType) {

    /**
     * Scans the list in order and returns the first credential whose user id, state, type PALM and
     * slot all equal the arguments. A null list, an empty list or no match gives null. For
     * example, searching slot 3 in LOADED for user u1 returns a PALM item for u1 at slot 3 in
     * LOADED, but returns null if that item is at slot 4 or in DELETING.
     */
    private fun findPalmCredential(
        list: List<Credential>?,
        inFindingState: EntryCodeState,
        userIdToFind: String?,
        credentialSlot: Int
    ): Credential? {
        list?.let {
            if (it.isNotEmpty()) {
                for (item in it) {
                    if (item.user.userId == userIdToFind &&
                        item.state == inFindingState &&
                        item.type == CredentialType.PALM &&
                        item.slot == credentialSlot
                    ) {
                        // The first match wins, so any duplicate later in the list is never looked
                        // at.
                        return item
                    }
                }
            }
        }
        return null
    }

    /**
     * Clears stale palm credentials of the target user on this lock before a new load intent.
     * Every credential still CREATED or DELETING is cleared in turn through
     * executeClearCredential, and the loop stops at the first failure. A repository failure is
     * returned unchanged, and any type other than LoadIntentCommit.Credential fails with
     * IllegalArgumentException.
     */
    @VisibleForTesting
    override suspend fun clearCredentialBeforeLoadIntent(currentType: ExecutorType.LoadIntentCommit): AuResult<*> {
        val clearList: List<Credential>
        if (currentType is ExecutorType.LoadIntentCommit.Credential) {
            // Non-invite loads look up the user's own id. Invite loads look up the cached
            // unverified user id instead.
            return when (val result = if (!currentType.isInvite) {
                credentialRepository.getCredentialByTypeAndUserId(
                    currentType.lock.id,
                    currentType.user.userID,
                    CredentialType.PALM
                )
            } else {
                currentType.cachedUnverifiedUserId?.let { unverifiedUserId ->
                    credentialRepository.getCredentialByTypeAndUserId(
                        currentType.lock.id,
                        unverifiedUserId,
                        CredentialType.PALM
                    )
                } ?: run {
                    // With no cached unverified user id there is nothing to look up, so the method
                    // returns success early without calling the repository.
                    LOG.debug("no need clear credential")
                    return AuResult.Success(true)
                }
            }) {
                is AuResult.Success -> {
                    // LOADED credentials are kept. Only CREATED and DELETING ones, the states left
                    // behind by an intent step in this class, are cleared.
                    clearList = result.value.filter { it.state == EntryCodeState.CREATED || it.state == EntryCodeState.DELETING }
                    for (clear in clearList) {
                        val clearResult = executeClearCredential(clear, currentType.lock, currentType.transportMode)
                        if (clearResult is AuResult.Failure) {
                            // The error is wrapped in a new Failure, and the credentials still
                            // left in clearList are not touched.
                            return AuResult.Failure(clearResult.error)
                        }
                    }
                    return AuResult.Success(true)
                }
                is AuResult.Failure -> result
            }
        }
        LOG.error("The pre execute type must be ExecutorType.LoadIntentCommit.Credential")
        return AuResult.Failure(IllegalArgumentException("The pre execute type must be ExecutorType.LoadIntentCommit.Credential"))
    }

    /**
     * Palm credentials cannot be loaded through the remote bridge, so both bridge load overloads
     * fail at once without any network or lock call.
     */
    @VisibleForTesting
    override suspend fun requestBridgeLoadSync(currentType: ExecutorType.LoadOnly): AuResult<*> {
        LOG.error("we can't load a palm by remote bridge, you must have wrong transport here")
        return AuResult.Failure(Error("we can't load a palm by remote bridge, you must have wrong transport here"))
    }

    @VisibleForTesting
    override suspend fun requestBridgeLoadSync(currentType: ExecutorType.LoadCommit): AuResult<*> {
        LOG.error("we can't load a palm by remote bridge, you must have wrong transport here")
        return AuResult.Failure(Error("we can't load a palm by remote bridge, you must have wrong transport here"))
    }

    /**
     * Sends the unregister command for the credential's slot and awaits the Rx result. Any
     * throwable from the lock call or the await becomes a Failure carrying that throwable.
     */
    @VisibleForTesting
    override suspend fun executorDeleteBle(currentType: ExecutorType.DeleteCommit): AuResult<*> {
        return try {
            AuResult.Success(currentType.lock.sendUnregisterCredential(6, currentType.innerCredential.slot).await())
        } catch (e: Throwable) {
            LOG.error("Send DELETE palm command to lock fail ${e.message}")
            AuResult.Failure(e)
        }
    }

    /**
     * Commit step of a delete. It sends the DELETE[1] intention and command, then reads the reply
     * as a map keyed by state. It succeeds only when no PALM credential for this user and slot
     * remains in either the LOADED or the DELETING list.
     */
    @VisibleForTesting
    override suspend fun executorDeleteCommitAPI(currentType: ExecutorType.DeleteCommit): AuResult<*> {
        val lockId = currentType.innerCredential.lockID
        val userId = currentType.innerCredential.user.userId
        val slot = currentType.innerCredential.slot
        // The two nulls and true are passed in the same positions as in every other server call
        // here. hideActivityLog is forwarded only by the two delete calls, while the load calls
        // leave that argument out.
        val caInput = CredentialInput(
            lockId,
            userId,
            CredentialType.PALM,
            currentType.innerCredential.slot,
            CredentialCommandPair.DELETE[1].intention.toString(),
            CredentialCommandPair.DELETE[1].command.toString(),
            null,
            null,
            true,
            currentType.hideActivityLog
        )
        return when (val putResult = apiClient.putCredentialForUser(caInput)) {
            is AuResult.Success -> {
                val foundAtLoaded = findPalmCredential(putResult.value[EntryCodeState.LOADED], EntryCodeState.LOADED, userId, slot)
                val foundAtDeleting = findPalmCredential(putResult.value[EntryCodeState.DELETING], EntryCodeState.DELETING, userId, slot)
                // An entry still found in either list means the server has not finished the
                // delete, so the caller gets a Failure and the step can be run again.
                if (foundAtLoaded != null || foundAtDeleting != null) {
                    LOG.error("Put delete action of delete palm credential to server success, but can not find the result still at loaded list or deleting list ,we need try again")
                    AuResult.Failure(Error("Put delete action of delete palm credential to server success, but can not find the result still at loaded list or deleting list ,we need try again"))
                } else {
                    AuResult.Success(true)
                }
            }
            is AuResult.Failure -> {
                LOG.error("Call api got error ${putResult.error.message}")
                putResult
            }
        }
    }

    /**
     * Intent step of a delete. It sends DELETE[0] and expects the credential back in the DELETING
     * list, returning that record as the success value.
     */
    @VisibleForTesting
    override suspend fun executorDeleteIntentAPI(currentType: ExecutorType.DeleteIntentCommit): AuResult<*> {
        val lockId = currentType.innerCredential.lockID
        val userId = currentType.innerCredential.user.userId
        val slot = currentType.innerCredential.slot
        val caInput = CredentialInput(
            lockId,
            userId,
            CredentialType.PALM,
            currentType.innerCredential.slot,
            CredentialCommandPair.DELETE[0].intention.toString(),
            CredentialCommandPair.DELETE[0].command.toString(),
            null,
            null,
            true,
            currentType.hideActivityLog
        )
        return when (val putResult = apiClient.putCredentialForUser(caInput)) {
            is AuResult.Success -> {
                val foundAtDeleting = findPalmCredential(putResult.value[EntryCodeState.DELETING], EntryCodeState.DELETING, userId, slot)
                if (foundAtDeleting != null) {
                    AuResult.Success(foundAtDeleting)
                } else {
                    LOG.error("Put intent action of delete palm credential to server success, but can not find the result at right list")
                    AuResult.Failure(Error("Put intent action of delete palm credential to server success, but can not find the result at right list"))
                }
            }
            is AuResult.Failure -> {
                LOG.error("Call api got error ${putResult.error.message}")
                putResult
            }
        }
    }

    /**
     * Commit step of an add. It sends LOAD[1] and succeeds with the matching LOADED record. If the
     * reply lacks that record, the add is reported as failed even though the request itself
     * succeeded.
     */
    @VisibleForTesting
    override suspend fun executorLoadCommitAPI(currentType: ExecutorType.LoadCommit): AuResult<*> {
        val lockId = currentType.innerCredential.lockID
        val userId = currentType.innerCredential.user.userId
        val slot = currentType.innerCredential.slot
        val caInput = CredentialInput(
            lockId,
            userId,
            CredentialType.PALM,
            currentType.innerCredential.slot,
            CredentialCommandPair.LOAD[1].intention.toString(),
            CredentialCommandPair.LOAD[1].command.toString(),
            null,
            null,
            true,
        )
        return when (val putResult = apiClient.putCredentialForUser(caInput)) {
            is AuResult.Success -> {
                val foundAtLoaded =
                    findPalmCredential(putResult.value[EntryCodeState.LOADED], EntryCodeState.LOADED, userId, slot)
                if (foundAtLoaded != null) {
                    AuResult.Success(foundAtLoaded)
                } else {
                    LOG.error("Put commit action of add palm credential to server success, but can not find the result at right list")
                    AuResult.Failure(Error("Put commit action of add palm credential to server success, but can not find the result at right list"))
                }
            }
            is AuResult.Failure -> {
                LOG.error("Call api got error ${putResult.error.message}")
                putResult
            }
        }
    }

    /**
     * Intent step of an add. It registers the given slot for otherUserId with LOAD[0] and returns
     * the matching CREATED record. The match uses the slot and otherUserId arguments, not values
     * read from currentType.
     */
    @VisibleForTesting
    override suspend fun executorLoadIntentAPI(
        currentType: ExecutorType.LoadIntentCommit,
        slot: Int,
        otherUserId: String
    ): AuResult<*> {

        // Only the Credential subtype is handled. Any other LoadIntentCommit fails with
        // IllegalArgumentException before a server call is made.
        if (currentType is ExecutorType.LoadIntentCommit.Credential) {
            val caInput = CredentialInput(
                currentType.lock.id,
                otherUserId,
                CredentialType.PALM,
                slot,
                CredentialCommandPair.LOAD[0].intention.toString(),
                CredentialCommandPair.LOAD[0].command.toString(),
                null,
                null,
                true,
            )
            // A null state key in the reply map reaches findPalmCredential as a null list, which
            // yields the same failure as a missing record.
            return when (val putResult = apiClient.putCredentialForUser(caInput)) {
                is AuResult.Success -> {
                    val foundAtCreated = findPalmCredential(putResult.value[EntryCodeState.CREATED], EntryCodeState.CREATED, otherUserId, slot)
                    if (foundAtCreated != null) {
                        AuResult.Success(foundAtCreated)
                    } else {
                        LOG.error("Put intent action of add palm credential to server success, but can not find the result at right list")
                        AuResult.Failure(Error("Put intent action of add palm credential to server success, but can not find the result at right list"))
                    }
                }
                is AuResult.Failure -> {
                    LOG.error("Got error ${putResult.error.message} for add palm credential when call intent API")
                    putResult
                }
            }
        } else {
            LOG.error("The pre execute type must be ExecutorType.LoadIntentCommit.Credential")
            return AuResult.Failure(IllegalArgumentException("The pre execute type must be ExecutorType.LoadIntentCommit.Credential"))
        }
    }

    /**
     * Sends the register command for the credential's slot over Bluetooth, with the remaining
     * arguments fixed for palm. Any LoadCommit that is not the Credential subtype fails with
     * IllegalArgumentException before a lock call is made.
     */
    @VisibleForTesting
    override suspend fun executorLoadBle(currentType: ExecutorType.LoadCommit): AuResult<*> {
        if (currentType is ExecutorType.LoadCommit.Credential) {
            val completable =
                currentType.lock.sendRegisterCredential(
                    currentType.innerCredential.slot,
                    6,
                    0,
                    null
                )
            return try {
                AuResult.Success(completable.await())
            } catch (e: Throwable) {
                LOG.error("Send ADD palm command to lock fail ${e.message}")
                AuResult.Failure(e)
            }
        } else {
            return AuResult.Failure(IllegalArgumentException("the pre execute type must be ExecutorType.LoadCommit.Credential"))
        }
    }

    /**
     * Sends the same register command as the LoadCommit overload, here for LoadOnly.Credential.
     * Only the logged message differs.
     */
    @VisibleForTesting
    override suspend fun executorLoadBle(currentType: ExecutorType.LoadOnly): AuResult<*> {
        if (currentType is ExecutorType.LoadOnly.Credential) {
            val completable =
                currentType.lock.sendRegisterCredential(
                    currentType.innerCredential.slot,
                    6,
                    0,
                    null
                )
            return try {
                AuResult.Success(completable.await())
            } catch (e: Throwable) {
                LOG.error("Load command to lock fail ${e.message}")
                AuResult.Failure(e)
            }
        } else {
            return AuResult.Failure(IllegalArgumentException(" the pre execute type must be ExecutorType.LoadOnly.Credential "))
        }
    }

    /**
     * Resolves the slot and user id for a new palm credential and returns them as Pair(slot,
     * userId). The slot is always first and the user id second, so readers of the result rely on
     * that order.
     */
    @VisibleForTesting
    override suspend fun getSlotAndUserId(currentType: ExecutorType.LoadIntentCommit): AuResult<*> {
        return if (currentType is ExecutorType.LoadIntentCommit.Credential) {
            if (!currentType.isInvite) {
                when (val result =
                    apiClient.getCredentialSlotForUser(currentType.lock.id, currentType.user.userID, CredentialType.PALM, true)) {
                    is AuResult.Success -> {
                        LOG.debug("not the invite mode (master/owner/guest), got the slot success")
                        // Only the slot is taken from the response. The user id is the requesting
                        // user's own id.
                        AuResult.Success(Pair(result.value.slot, currentType.user.userID))
                    }
                    is AuResult.Failure -> {
                        LOG.error("not the invite mode (master/owner/guest), got the slot fail")
                        result
                    }
                }
            } else {
                // Invite mode creates an unverified user on the server and takes both the slot and
                // the user id from that response.
                when (val result = apiClient.createUnverifiedUsersForCredential(CredentialType.PALM, currentType.user, currentType.lock.id)) {
                    is AuResult.Success -> {
                        // Both values come from the newly created unverified user, so the user id
                        // here differs from currentType.user's id.
                        LOG.debug("isInvite (credential only user), get slot and userID success")
                        AuResult.Success(Pair(
                            result.value.slot,
                            result.value.userId
                        ))
                    }
                    is AuResult.Failure -> {
                        LOG.error("isInvite (credential only user), got slot and user id fail")
                        result
                    }
                }
            }
        } else {
            LOG.error("The pre execute type must be ExecutorType.LoadIntentCommit.Credential")
            AuResult.Failure(IllegalArgumentException("The pre execute type must be ExecutorType.LoadIntentCommit.Credential"))
        }
    }

    /**
     * Deleting through the bridge asks the server to sync the lock's credentials. An empty
     * response counts as a failure, just like an error response, and only a successful body is
     * passed on.
     */
    @VisibleForTesting
    override suspend fun requestBridgeDeleteSync(currentType: ExecutorType.DeleteCommit): AuResult<*> {
        return when (val result = apiClient.syncRemoteCredentials(currentType.lock.id, currentType.hideActivityLog)) {
            is ApiEmptyResponse, is ApiErrorResponse -> {
                LOG.error("remote sync request fail")
                return AuResult.Failure(Error("remote sync request fail"))
            }
            is ApiSuccessResponse -> AuResult.Success(result.body)
        }
    }

    /**
     * Reports that remote loading is unsupported, which matches the two requestBridgeLoadSync
     * overrides that always fail.
     */
    override fun supportRemoteLoad(): Boolean {
        return false
    }

    /**
     * Reports that a Bluetooth delete path exists, which executorDeleteBle provides.
     */
    override fun hasDeleteBle(): Boolean {
        return true
    }

    companion object {
        /**
         * One logger is shared by all instances.
         */
        val LOG: Logger = LoggerFactory.getLogger(PalmCoreExecutor::class.java)
    }

    /**
     * Dagger generates this factory. Callers pass only executorType, and the other constructor
     * parameters come from the dependency graph.
     */
    @AssistedFactory
    interface Factory {
        fun create(
            executorType: ExecutorType<Credential>
        ): PalmCoreExecutor
    }
}
