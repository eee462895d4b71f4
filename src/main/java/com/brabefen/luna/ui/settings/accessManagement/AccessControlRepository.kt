/*
 * Gives the access-management screens one place to load managed users' devices, credential lists,
 * user info and credential slots, and to update credentials. Each call forwards to either the
 * house repository or the API client. House-repository results go through adapt to become
 * AuResult, while API-client results are returned as they come. getUserInfo is the one call that
 * still returns a raw ApiResponse.
 */
package com.brabefen.luna.ui.settings.accessManagement

import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.CreateUserSlotResponse
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialListResponse
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.UpdateCredentialRequest
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.adapt
import com.quabevan.data.HouseRepo
import com.quabevan.model.manageduser.ManagedUserDevices
import com.quabevan.network.ApiResponse

class AccessControlRepository(
        private val mApiClient: BrabeFenAPIClientWrapper,
        private val mHouseRepo: HouseRepo
) {

    /**
     * Looks up devices for several invited users of a house in one request, then adapts the result
     * to AuResult.
     */
    suspend fun getInvitedUserAccessibleDevices(houseId: String, invitedUserIds: List<String>): AuResult<ManagedUserDevices> =
            mHouseRepo.managedInvitedUserDevices(houseId, invitedUserIds).adapt()

    /**
     * Same as above, but for a single managed user.
     */
    suspend fun getUserAccessibleDevices(houseId: String, managedUserId: String): AuResult<ManagedUserDevices> =
            mHouseRepo.managedUserDevices(houseId, managedUserId).adapt()

    /**
     * credentialType is a plain string here, while checkSlotForCredential takes a CredentialType.
     */
    suspend fun getMultiCredentialList(lockId: String, userId: String, credentialType: String): AuResult<CredentialListResponse> =
            mApiClient.getCredentialList(lockId, userId, credentialType)

    suspend fun updateCredential(lockId: String, otherUserId: String, updateCredentialRequest: UpdateCredentialRequest): AuResult<Unit> =
            mApiClient.updateCredentialSuspend(lockId, otherUserId, updateCredentialRequest)

    /**
     * Callers must handle ApiResponse directly, because this call is not adapted to AuResult.
     */
    suspend fun getUserInfo(userId: String): ApiResponse<User.UserInfo> = mApiClient.getUserInfo(userId)

    /**
     * supportMultiCredential is passed through unchanged to the API client, which decides how to
     * check the user's slot for this credential type.
     */
    suspend fun checkSlotForCredential(
        lockId: String,
        userId: String,
        type: CredentialType,
        supportMultiCredential: Boolean
    ): AuResult<CreateUserSlotResponse> =
        mApiClient.checkCredentialSlotForUser(
            lockId,
            userId,
            type,
            supportMultiCredential
        )
}
