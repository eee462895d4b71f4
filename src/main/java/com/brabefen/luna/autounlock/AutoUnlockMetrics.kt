package com.brabefen.luna.autounlock

import com.google.gson.JsonObject

/**
 * Builds the metric of one Auto-Unlock attempt: whether it succeeded, the kind of lock and, for a
 * cancelled attempt, why.
 */
class AutoUnlockMetrics private constructor(private val event: String) {

    private var success: Boolean? = null
    private var lockType: String? = null
    private var cancelType: String? = null

    fun setSuccess(success: Boolean): AutoUnlockMetrics = apply { this.success = success }

    fun setLockType(lockType: String?): AutoUnlockMetrics = apply { this.lockType = lockType }

    fun setCancelType(cancelType: String?): AutoUnlockMetrics = apply { this.cancelType = cancelType }

    fun build(): JsonObject = JsonObject().apply {
        addProperty("event", event)
        success?.let { addProperty("success", it) }
        lockType?.let { addProperty("lockType", it) }
        cancelType?.let { addProperty("cancelType", it) }
    }

    companion object {
        @JvmStatic
        fun with(event: String): AutoUnlockMetrics = AutoUnlockMetrics(event)
    }
}
