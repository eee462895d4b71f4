package com.brabefen.luna.ui.setup.reskin.lock

import com.brabefen.luna.model.capability.LockCapabilities

/** What the lock setup's begin screen hands on once the scan is done. */
sealed class LockSetupReskinnedEvent {

    /** An unowned lock was found: register it ([id] when only one was found, else by serial). */
    data class StartRegistrationFlow(
        val id: String?,
        val serialNumber: String?,
        val capabilities: LockCapabilities?,
        val allUnownedLockIds: List<String>,
        val hostHardwareId: String?,
        val brandedImageUrl: String?,
        val failedToRegisterMessage: String?,
    ) : LockSetupReskinnedEvent()

    /** Only owned locks were found: they must be reset before setup. */
    data class StartResetLockFlow(
        val serialNumber: String?,
        val standaloneLocksToReset: List<String>,
    ) : LockSetupReskinnedEvent()
}
