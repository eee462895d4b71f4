/*
 * Moves the schedule screen's user and hub ids into and out of a Bundle under "userId" and
 * "alarmHubId"; toBundle and fromBundle use the same keys, so each reverses the other.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.view

import android.os.Bundle
import androidx.navigation.NavArgs

/** Arguments of the alarm access schedule screen: the user whose schedule is shown, on which alarm hub. */
data class AlarmAccessScheduleFragmentArgs(val userId: String, val alarmHubId: String) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply {
        putString("userId", userId)
        putString("alarmHubId", alarmHubId)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AlarmAccessScheduleFragmentArgs {
            bundle.classLoader = AlarmAccessScheduleFragmentArgs::class.java.classLoader
            // requireNotNull throws IllegalArgumentException with this message when the key is
            // absent or null, so the args never hold a missing id.
            val userId = requireNotNull(bundle.getString("userId")) { "Required argument \"userId\" is missing" }
            val alarmHubId = requireNotNull(bundle.getString("alarmHubId")) { "Required argument \"alarmHubId\" is missing" }
            return AlarmAccessScheduleFragmentArgs(userId, alarmHubId)
        }
    }
}
