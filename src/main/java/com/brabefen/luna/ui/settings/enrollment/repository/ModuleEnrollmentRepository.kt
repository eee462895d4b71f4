package com.brabefen.luna.ui.settings.enrollment.repository

import com.brabefen.luna.model.policies.LockPolicyResponse
import com.brabefen.luna.network.http.BrabeFenAPI
import com.google.gson.JsonObject
import com.quabevan.network.ApiResponse
import com.quabevan.network.wrap
import javax.inject.Inject

/** The cloud's record of who manages a lock's entry codes, kept in the lock's policy. */
class ModuleEnrollmentRepository @Inject constructor(private val api: BrabeFenAPI) {

    /** Records whether the app ([enabled]) or an outside system manages the entry codes of [lockId]. */
    suspend fun updateEntryCodeManagementSelection(enabled: Boolean, lockId: String): ApiResponse<LockPolicyResponse> =
        wrap {
            api.updateLockPolicy(lockId, JsonObject().apply { addProperty("entryCodeManagementEnabled", enabled) })
        }
}
