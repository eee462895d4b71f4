/*
 * Maps the lock id to and from a Bundle under the "lockId" key; toBundle and fromBundle read and
 * write the same key.
 */
package com.brabefen.luna.ui.settings.scheduledLockUnLock.unlockAtATime

import android.os.Bundle
import androidx.navigation.NavArgs

/** Arguments of the unlock-at-a-time screen: the lock it schedules. */
data class UnlockAtATimeFragmentArgs(val lockId: String) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply { putString("lockId", lockId) }

    class Builder(private val lockId: String) {
        fun build(): UnlockAtATimeFragmentArgs = UnlockAtATimeFragmentArgs(lockId)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): UnlockAtATimeFragmentArgs {
            // Sets the class loader before the bundle is read.
            bundle.classLoader = UnlockAtATimeFragmentArgs::class.java.classLoader
            // A bundle without a lock id fails here with IllegalArgumentException instead of
            // creating args with a null id.
            val lockId = requireNotNull(bundle.getString("lockId")) { "Required argument \"lockId\" is missing" }
            return UnlockAtATimeFragmentArgs(lockId)
        }
    }
}
