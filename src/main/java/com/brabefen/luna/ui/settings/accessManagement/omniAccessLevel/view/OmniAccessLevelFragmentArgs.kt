/*
 * Carries the user and system ids to the hub access level screen as navigation arguments, written
 * to and read from a Bundle under the keys "userId" and "systemId".
 */
package com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.view

import android.os.Bundle
import androidx.navigation.NavArgs

/** Arguments of the hub access level screen: the user whose level is shown, on which system. */
data class OmniAccessLevelFragmentArgs(val userId: String, val systemId: String) : NavArgs {

    /**
     * These keys must match the ones fromBundle reads, or the screen fails to start.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putString("userId", userId)
        putString("systemId", systemId)
    }

    class Builder(private val userId: String, private val systemId: String) {
        fun build(): OmniAccessLevelFragmentArgs = OmniAccessLevelFragmentArgs(userId, systemId)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): OmniAccessLevelFragmentArgs {
            // The class loader is set on the Bundle before any value is read from it.
            bundle.classLoader = OmniAccessLevelFragmentArgs::class.java.classLoader
            // A missing id throws IllegalArgumentException with a message naming it, so both ids
            // are required.
            val userId = requireNotNull(bundle.getString("userId")) { "Required argument \"userId\" is missing" }
            val systemId = requireNotNull(bundle.getString("systemId")) { "Required argument \"systemId\" is missing" }
            return OmniAccessLevelFragmentArgs(userId, systemId)
        }
    }
}
