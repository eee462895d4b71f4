package com.brabefen.luna.ui.setup.lock.handing.view

import android.os.Bundle
import androidx.navigation.NavArgs

/** Arguments of the handing setup step (nav_handing_lock: navHandingLockSetup). */
data class HandingLockSetupFragmentArgs(
    val lockId: String? = null,
    val enableBreak: Boolean = false,
    /** True when the step is opened again to retry: the lock is told at once. */
    val handing: Boolean = false,
) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply {
        putString("lockId", lockId)
        putBoolean("enableBreak", enableBreak)
        putBoolean("handing", handing)
    }

    class Builder {
        private var args = HandingLockSetupFragmentArgs()
        fun setLockId(lockId: String?) = apply { args = args.copy(lockId = lockId) }
        fun setEnableBreak(enableBreak: Boolean) = apply { args = args.copy(enableBreak = enableBreak) }
        fun build() = args
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = HandingLockSetupFragmentArgs(
            bundle.getString("lockId"),
            bundle.getBoolean("enableBreak", false),
            bundle.getBoolean("handing", false),
        )
    }
}
