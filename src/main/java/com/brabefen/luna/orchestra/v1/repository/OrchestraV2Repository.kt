/*
 * Wraps the API client so callers can sync the current user, list Orchestra-compatible locks, act
 * on access requests and manage door descriptions. Errors are handled in three ways. User sync
 * falls back to the stored user. Deny, approve and revoke rethrow errors mapped by
 * toRepositoryError. The description, request and bridge calls return the client's result.
 */
package com.brabefen.luna.orchestra.v1.repository

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.SuccessResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.orchestra.util.lockfilter.OrchestraCompatibleLockFilter
import com.brabefen.luna.orchestra.util.model.impl.LockDescriptionModel
import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.utils.AuResult
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiSuccessResponse
import org.slf4j.LoggerFactory
import retrofit2.HttpException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

class OrchestraV2Repository(private val mApiClient: BrabeFenAPIClientWrapper) {

    companion object {
        private val LOGGER = LoggerFactory.getLogger(OrchestraV2Repository::class.java.simpleName)
        /**
         * Maps an error to a code: UnknownHostException gives -1002, HttpException gives -1001,
         * anything else gives 0. A CancellationException is returned unchanged, so coroutine
         * cancellation keeps propagating instead of becoming a repository error.
         */
        fun toRepositoryError(cause: Throwable): Exception {
            return when (cause) {
                is UnknownHostException -> OrchestraRepositoryError(cause, -1002)
                is HttpException -> OrchestraRepositoryError(cause, -1001)
                is NullPointerException -> OrchestraRepositoryError(cause, 0)
                is CancellationException -> cause
                else -> OrchestraRepositoryError(cause, 0)
            }
        }
    }

    /* User */
    suspend fun syncAndGetCurrentUser(): User {
        return try {
            mApiClient.getCurrentUserInfo().apply {
                // store the fetched user locally and make it the current one
                this.writeToDB()
                User.setCurrentUser(this)
            }
        } catch (cause: CancellationException) {
            // This catch must stay ahead of the general Exception catch. Otherwise a cancelled job
            // would fall back to the stored user instead of stopping.
            LOGGER.warn("Job cancelled;  Could not sync user with server.")
            throw cause
        } catch (cause: Exception) {
            LOGGER.warn("Could not sync User with server.  Using the stored user instead.", cause)
            // On any other failure nothing is written or set, and the user already held by User is
            // returned.
            User.currentUser()
        }
    }

    fun getOrchestraCompatibleOwnedLocks(user: User): List<Lock> {
        // Returns a new list holding only the locks the filter accepts, and it is empty when none
        // match. The filter is built per call from the given user.
        return user.locks().filter(OrchestraCompatibleLockFilter(user))
    }

    /* Orchestra AccessRequests */
    suspend fun denyAccessRequest(accessRequestId: String) {
        try {
            mApiClient.denyProviderServiceAccessToLock(accessRequestId)
        } catch (cause: Exception) {
            // Any exception from the client is rethrown through toRepositoryError. Callers
            // therefore see OrchestraRepositoryError codes, or the original CancellationException.
            throw toRepositoryError(cause)
        }
    }

    suspend fun approveAccessRequest(accessRequestId: String, lockId: String, lockDescription: String?) {
        try {
            mApiClient.grantProviderServiceAccessToLock(accessRequestId, lockId, lockDescription)
        } catch (cause: Exception) {
            throw toRepositoryError(cause)
        }
    }

    suspend fun revokeAccessRequest(accessRequestId: String) {
        try {
            mApiClient.revokeAccessRequest(accessRequestId)
        } catch (cause: Exception) {
            throw toRepositoryError(cause)
        }
    }

    suspend fun getDoorDescription(lockId: String): AuResult<LockDescriptionModel> {
        // Passed straight through; failures come back inside the AuResult rather than being thrown
        // or mapped.
        return mApiClient.getLockDescription(lockId)
    }

    suspend fun putDoorDescription(lockId: String, lockLocation: LockDescriptionModel): AuResult<SuccessResponse> {
        return mApiClient.putLockDescription(lockId, lockLocation)
    }

    suspend fun deleteDoorDescription(lockId: String): AuResult<SuccessResponse> {
        return mApiClient.deleteLockDescription(lockId)
    }

    suspend fun loadAccessRequests(): AuResult<List<AccessRequest>> {
        val response = mApiClient.getOrchestraAccessRequestsV2()
        // An empty response counts as success with no requests. In loadAccessRequest below, an
        // empty response is a failure, because one request is expected.
        return when (response) {
            is ApiEmptyResponse -> AuResult.Success(emptyList())
            is ApiSuccessResponse -> AuResult.Success(response.body)
            is ApiErrorResponse -> AuResult.Failure(response.error)
        }
    }

    suspend fun loadAccessRequest(accessRequestId: String): AuResult<AccessRequest> {
        return when (val response = mApiClient.getOrchestraAccessRequest(accessRequestId)) {
            is ApiEmptyResponse -> AuResult.Failure(Throwable("Empty response"))
            is ApiSuccessResponse -> AuResult.Success(response.body)
            is ApiErrorResponse -> AuResult.Failure(response.error)
        }
    }

    /**
     * The return type is whatever the client returns, with no error mapping.
     */
    suspend fun getBridgeInfo(bridgeId: String) = mApiClient.getBridgeInfo(bridgeId)
}
