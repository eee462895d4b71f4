/*
 * Carries the user and lock ids of the lock access schedule screen through a Bundle under "userId"
 * and "lockId".
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.view

import android.os.Bundle
import androidx.navigation.NavArgs

/** Arguments of the lock access schedule screen: the user whose schedule is shown, on which lock. */
data class LockAccessScheduleFragmentArgs(val userId: String, val lockId: String) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply {
        putString("userId", userId)
        putString("lockId", lockId)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): LockAccessScheduleFragmentArgs {
            bundle.classLoader = LockAccessScheduleFragmentArgs::class.java.classLoader
            // Both keys must hold strings. A missing key or a null value throws
            // IllegalArgumentException here, before any args are built.
            val userId = requireNotNull(bundle.getString("userId")) { "Required argument \"userId\" is missing" }
            val lockId = requireNotNull(bundle.getString("lockId")) { "Required argument \"lockId\" is missing" }
            return LockAccessScheduleFragmentArgs(userId, lockId)
        }
    }
}
