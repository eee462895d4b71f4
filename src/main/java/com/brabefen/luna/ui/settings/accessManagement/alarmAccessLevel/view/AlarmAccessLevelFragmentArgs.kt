/*
 * Passes two string arguments through a Bundle under fixed keys that toBundle and fromBundle
 * share; the Builder only forwards its values to the constructor.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.view

import android.os.Bundle
import androidx.navigation.NavArgs

/** Arguments of the alarm access level screen: the user whose level is shown, on which alarm hub. */
data class AlarmAccessLevelFragmentArgs(val userId: String, val alarmHubId: String) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply {
        putString("userId", userId)
        putString("alarmHubId", alarmHubId)
    }

    class Builder(private val userId: String, private val alarmHubId: String) {
        fun build(): AlarmAccessLevelFragmentArgs = AlarmAccessLevelFragmentArgs(userId, alarmHubId)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AlarmAccessLevelFragmentArgs {
            bundle.classLoader = AlarmAccessLevelFragmentArgs::class.java.classLoader
            // Each key must hold a non-null string; a missing one throws IllegalArgumentException
            // with the message shown, and that happens before the arguments object is built.
            val userId = requireNotNull(bundle.getString("userId")) { "Required argument \"userId\" is missing" }
            val alarmHubId = requireNotNull(bundle.getString("alarmHubId")) { "Required argument \"alarmHubId\" is missing" }
            return AlarmAccessLevelFragmentArgs(userId, alarmHubId)
        }
    }
}
