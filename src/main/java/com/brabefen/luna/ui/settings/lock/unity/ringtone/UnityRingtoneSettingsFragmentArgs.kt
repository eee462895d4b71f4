/*
 * Carries the ringtone screen's lock id through a navigation Bundle under the key "lockId".
 * toBundle writes it, and fromBundle reads it and throws IllegalArgumentException when it is
 * absent. Builder only wraps the constructor.
 */
package com.brabefen.luna.ui.settings.lock.unity.ringtone

import android.os.Bundle
import androidx.navigation.NavArgs

/** Arguments of the ringtone settings screen: the lock whose ringtone is set. */
data class UnityRingtoneSettingsFragmentArgs(val lockId: String) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply { putString("lockId", lockId) }

    class Builder(private val lockId: String) {
        fun build(): UnityRingtoneSettingsFragmentArgs = UnityRingtoneSettingsFragmentArgs(lockId)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): UnityRingtoneSettingsFragmentArgs {
            bundle.classLoader = UnityRingtoneSettingsFragmentArgs::class.java.classLoader
            val lockId = requireNotNull(bundle.getString("lockId")) { "Required argument \"lockId\" is missing" }
            return UnityRingtoneSettingsFragmentArgs(lockId)
        }
    }
}
