package com.brabefen.luna.orchestra.v1.request.screens

import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.orchestra.util.simplified.LockInfo

/** How the lock instructions show: editable for the chosen lock, or read-only as a request gave them. */
sealed class LockInstructionVariant {
    abstract val lockDescription: String?

    data class RW(val lockInfo: LockInfo) : LockInstructionVariant() {
        override val lockDescription: String? get() = lockInfo.lockDescription
    }

    data class RO(val accessRequest: AccessRequest) : LockInstructionVariant() {
        override val lockDescription: String? get() = accessRequest.lockLocation
    }
}
