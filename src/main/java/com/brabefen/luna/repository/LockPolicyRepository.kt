package com.brabefen.luna.repository

import com.brabefen.luna.model.policies.LockPolicyResponse
import com.brabefen.luna.model.policies.UpdateLockPolicyRequest
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.google.gson.Gson
import com.google.gson.JsonObject
import javax.inject.Inject
import javax.inject.Singleton

/** The owner's policy for a lock as the cloud keeps it; a change answers the whole policy. */
@Singleton
class LockPolicyRepository @Inject constructor(private val apiClientWrapper: BrabeFenAPIClientWrapper) {

    suspend fun getLockPolicy(lockId: String): AuResult<LockPolicyResponse> =
        apiClientWrapper.getLockPolicyResponseCoroutines(lockId)

    suspend fun updateLockPolicy(lockId: String, request: UpdateLockPolicyRequest): AuResult<LockPolicyResponse> =
        apiClientWrapper.updateLockPolicy(lockId, Gson().toJsonTree(request).asJsonObject)

    /** Changes the named policy settings to the given values (numbers, booleans or strings). */
    suspend fun updateLockPolicyAsync(lockId: String, keyValuePairs: Array<out Pair<String, Any>>): AuResult<LockPolicyResponse> {
        val changes = JsonObject()
        for ((key, value) in keyValuePairs) changes.add(key, Gson().toJsonTree(value))
        return apiClientWrapper.updateLockPolicy(lockId, changes)
    }
}
