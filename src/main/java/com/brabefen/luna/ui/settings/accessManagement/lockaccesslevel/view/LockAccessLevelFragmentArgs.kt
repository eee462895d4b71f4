/*
 * Carries the user and lock ids of the lock access level screen through a Bundle under the keys
 * "userId" and "lockId". toBundle writes both ids, and fromBundle reads them back.
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.view

import android.os.Bundle
import androidx.navigation.NavArgs

/** Arguments of the lock access level screen: the user whose level is shown, on which lock. */
data class LockAccessLevelFragmentArgs(val userId: String, val lockId: String) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply {
        putString("userId", userId)
        putString("lockId", lockId)
    }

    class Builder(private val userId: String, private val lockId: String) {
        fun build(): LockAccessLevelFragmentArgs = LockAccessLevelFragmentArgs(userId, lockId)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): LockAccessLevelFragmentArgs {
            bundle.classLoader = LockAccessLevelFragmentArgs::class.java.classLoader
            // requireNotNull throws IllegalArgumentException with this message when the key is
            // absent or holds null, so a Bundle without both ids never yields args.
            val userId = requireNotNull(bundle.getString("userId")) { "Required argument \"userId\" is missing" }
            val lockId = requireNotNull(bundle.getString("lockId")) { "Required argument \"lockId\" is missing" }
            return LockAccessLevelFragmentArgs(userId, lockId)
        }
    }
}
