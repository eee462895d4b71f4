package com.brabefen.luna.repository

import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import javax.inject.Inject
import javax.inject.Singleton

/** The credentials (PINs, fingerprints, palms, cards...) of a lock's users, as the cloud holds them. */
@Singleton
class CredentialRepository @Inject constructor(private val apiClientWrapper: BrabeFenAPIClientWrapper) {

    /** The lock's credentials of [credentialType] (all kinds when null), by state. */
    suspend fun getCredentialsFromApi(lockId: String, credentialType: CredentialType?): AuResult<Map<EntryCodeState, List<Credential>>> =
        apiClientWrapper.getLockCredentials(lockId, credentialType)

    /** The lock's credentials of [type], whatever their state. */
    suspend fun getCredentialsByType(lockId: String, type: CredentialType): AuResult<List<Credential>> =
        when (val result = getCredentialsFromApi(lockId, type)) {
            is AuResult.Success -> AuResult.Success(result.value.values.flatten().filter { it.type == type })
            is AuResult.Failure -> result
        }

    /** The credentials of [credentialType] that the user [userId] has on the lock. */
    suspend fun getCredentialByTypeAndUserId(lockId: String, userId: String, credentialType: CredentialType): AuResult<List<Credential>> =
        when (val result = getCredentialsByType(lockId, credentialType)) {
            is AuResult.Success -> AuResult.Success(result.value.filter { it.user.userID == userId })
            is AuResult.Failure -> result
        }
}
