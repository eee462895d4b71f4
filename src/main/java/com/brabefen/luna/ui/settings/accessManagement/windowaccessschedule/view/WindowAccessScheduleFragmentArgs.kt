/*
 * Carries the user and system ids of the window access schedule screen in and out of a Bundle
 * under the keys userId and systemId, so toBundle and fromBundle must keep using the same keys.
 */
package com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.view

import android.os.Bundle
import androidx.navigation.NavArgs

/** Arguments of the window access schedule screen: the user whose schedule is shown, on which window system. */
data class WindowAccessScheduleFragmentArgs(val userId: String, val systemId: String) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply {
        putString("userId", userId)
        putString("systemId", systemId)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): WindowAccessScheduleFragmentArgs {
            bundle.classLoader = WindowAccessScheduleFragmentArgs::class.java.classLoader
            // A missing or null key throws IllegalArgumentException from requireNotNull, so the
            // screen never gets args with a null id.
            val userId = requireNotNull(bundle.getString("userId")) { "Required argument \"userId\" is missing" }
            val systemId = requireNotNull(bundle.getString("systemId")) { "Required argument \"systemId\" is missing" }
            return WindowAccessScheduleFragmentArgs(userId, systemId)
        }
    }
}
