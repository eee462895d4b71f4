package com.brabefen.luna.system.debug

import android.content.Context
import com.brabefen.luna.model.UpgradeCheckMode
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The switches of the debug settings screen, kept in their own shared preferences: whether the
 * firmware upgrade check runs, and whether the account setup v2 flow is turned off.
 */
@Singleton
class DebugModeManager @Inject constructor(@ApplicationContext context: Context) {

    private val prefs = context.getSharedPreferences("debug_mode", Context.MODE_PRIVATE)

    fun getUpgradeCheckMode(): UpgradeCheckMode =
        prefs.getString(KEY_UPGRADE_CHECK_MODE, null)
            ?.let { name -> UpgradeCheckMode.entries.firstOrNull { it.name == name } }
            ?: UpgradeCheckMode.ENABLE_CHECK

    fun saveUpgradeCheckMode(mode: UpgradeCheckMode) {
        prefs.edit().putString(KEY_UPGRADE_CHECK_MODE, mode.name).apply()
    }

    /** Whether account setup v2, the flow of app version [version], is turned off on this device. */
    fun isAccountSetupV2Disabled(version: String): Boolean =
        prefs.getBoolean(KEY_ACCOUNT_SETUP_V2_DISABLED + version, false)

    fun saveAccountSetupV2DisabledFlag(disable: Boolean) {
        prefs.edit().putBoolean(KEY_ACCOUNT_SETUP_V2_DISABLED + ACCOUNT_SETUP_V2_VERSION, disable).apply()
    }

    private companion object {
        const val KEY_UPGRADE_CHECK_MODE = "upgrade_check_mode"
        const val KEY_ACCOUNT_SETUP_V2_DISABLED = "account_setup_v2_disabled_"
        const val ACCOUNT_SETUP_V2_VERSION = "2025.3.0"
    }
}
