package com.brabefen.luna.network.http

import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.SuccessResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestApproval
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestDenial
import com.brabefen.luna.orchestra.util.model.impl.LockDescriptionModel
import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.orchestra.util.model.intf.AccessRequestCommand
import com.brabefen.luna.utils.AuResult
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiSuccessResponse
import kotlinx.coroutines.rx2.await
import retrofit2.HttpException
import retrofit2.Response
import com.quabevan.network.ApiResponse
import com.quabevan.network.wrap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The coroutine-style calls of the app's cloud API: each answers an [ApiResponse].
 */
@Singleton
class BrabeFenAPIClientWrapper @Inject constructor(private val api: BrabeFenAPI) {

    suspend fun getMyApps(): ApiResponse<List<BrabeFenAPIClient.MyAppsResponse>> = wrap { api.getMyApps() }

    /** The signed-in user, as the server knows it now. */
    suspend fun getCurrentUserInfo(): User = User(api.getCurrentUser().await())

    suspend fun getUserInfo(userId: String): ApiResponse<User.UserInfo> = wrap { api.getUserInfo(userId) }

    suspend fun getBridgeInfo(bridgeId: String): AuResult<Bridge> = wrap { api.getBridge(bridgeId) }.toAuResult()

    suspend fun getLockDescription(lockId: String): AuResult<LockDescriptionModel> =
        wrap { api.getLockDescription(lockId) }.toAuResult()

    suspend fun putLockDescription(lockId: String, description: LockDescriptionModel): AuResult<SuccessResponse> =
        wrap { api.putLockDescription(lockId, description) }.toAuResult()

    suspend fun deleteLockDescription(lockId: String): AuResult<SuccessResponse> =
        wrap { api.deleteLockDescription(lockId) }.toAuResult()

    @Suppress("UNCHECKED_CAST")
    suspend fun getOrchestraAccessRequestsV2(): ApiResponse<List<AccessRequest>> =
        wrap { api.getAccessRequests() } as ApiResponse<List<AccessRequest>>

    @Suppress("UNCHECKED_CAST")
    suspend fun getOrchestraAccessRequest(accessRequestId: String): ApiResponse<AccessRequest> =
        wrap { api.getAccessRequest(accessRequestId) } as ApiResponse<AccessRequest>

    /** Grants the provider of the request access to [lockId]; throws when the server refuses. */
    suspend fun grantProviderServiceAccessToLock(accessRequestId: String, lockId: String, lockDescription: String?) {
        checkAnswered(api.answerAccessRequest(accessRequestId, command(AccessRequestApproval(lockId, lockDescription))))
    }

    suspend fun denyProviderServiceAccessToLock(accessRequestId: String) {
        checkAnswered(api.answerAccessRequest(accessRequestId, command(AccessRequestDenial())))
    }

    suspend fun revokeAccessRequest(accessRequestId: String) {
        checkAnswered(api.revokeAccessRequest(accessRequestId))
    }

    /** The command's JSON, from its own class's fields. */
    private fun command(command: AccessRequestCommand): JsonObject = GsonSingleton.get().toJsonTree(command).asJsonObject

    private fun checkAnswered(response: Response<*>) {
        if (!response.isSuccessful) throw HttpException(response)
    }

    /** A body is a success; an empty answer or an error is a failure. */
    private fun <T> ApiResponse<T>.toAuResult(): AuResult<T> = when (this) {
        is ApiSuccessResponse -> AuResult.Success(body)
        is ApiEmptyResponse -> AuResult.Failure(IllegalStateException("Empty response"))
        is ApiErrorResponse -> AuResult.Failure(error)
    }

    /** The server's answer to adding a doorbell to a house. */
    class AddDoorbellToHouseResponse(
        @SerializedName("doorbellID") val doorbellId: String
    )
}
