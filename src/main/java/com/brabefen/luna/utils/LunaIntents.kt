package com.brabefen.luna.utils

import android.content.Context
import android.content.Intent
import androidx.core.app.TaskStackBuilder
import androidx.lifecycle.LiveData
import com.brabefen.luna.onboard.SetupOnboardHelper
import com.brabefen.luna.model.intermediary.AppFeaturesModel

/**
 * The intents that leave a flow by clearing the activity stack down to a main screen: the
 * dashboard (keychain, or home with the new dashboard), a house page under it, landing, login or
 * onboarding. Screens are named by class name, so that this helper and the screens that use it
 * don't depend on each other.
 */
object LunaIntents {

    const val HOUSE_EXTRAS_KEY = "com.brabefen.house_extras_key"
    const val LOCK_EXTRAS_KEY = "com.brabefen.lock_extras_key"
    /** The id of a device other than a lock (alarm hub, window actuator system) to open in the house. */
    const val DEVICE_EXTRAS_KEY = "com.brabefen.device_extras_key"
    /** The page of the house screen to open: one of the PAGE_ values. */
    const val HOUSE_PAGE_EXTRAS_KEY = "com.brabefen.house_page_extras_key"
    const val PAGE_SETTINGS = "settings"
    const val PAGE_DOORBELL = "doorbell"
    const val PAGE_GUEST_LIST = "guest_list"
    const val KEYPAD_SERIAL_EXTRAS_KEY = "com.brabefen.keypad_serial_extras_key"
    const val KEYPAD_SETTINGS_VERSION_EXTRAS_KEY = "com.brabefen.keypad_settings_version_extras_key"

    private const val KEYCHAIN = "com.brabefen.luna.ui.main.keychain.KeychainActivity"
    private const val HOME = "com.brabefen.luna.main.home.HomeActivity"
    private const val HOUSE = "com.brabefen.luna.ui.main.house.HouseActivity"
    private const val LANDING = "com.brabefen.luna.ui.startup.LandingPage"
    private const val LOGIN = "com.brabefen.luna.onboard.login.LoginActivity"
    private const val KEYPAD_SETTINGS = "com.brabefen.luna.ui.settings.KeypadSettingsActivity"

    private const val CLEAR_STACK = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

    private fun screen(context: Context, className: String): Intent = Intent().setClassName(context, className)

    /** The dashboard alone in a new task. */
    @JvmStatic
    fun clearActivityStackToKeychainIntent(context: Context): Intent =
        screen(context, if (AppFeaturesModel.isEnableNewDashboard()) HOME else KEYCHAIN).addFlags(CLEAR_STACK)

    @JvmStatic
    fun clearStackAndStartKeychainActivity(context: Context) {
        context.startActivity(clearActivityStackToKeychainIntent(context))
    }

    @JvmStatic
    fun clearActivityStackToLandingIntent(context: Context): Intent = screen(context, LANDING).addFlags(CLEAR_STACK)

    @JvmStatic
    fun clearActivityStackToLoginIntent(context: Context): Intent = screen(context, LOGIN).addFlags(CLEAR_STACK)

    /** The onboarding chooser the helper picks, alone in a new task (given once the helper has chosen). */
    @JvmStatic
    fun clearActivityStackToOnBoardingIntent(context: Context, setupOnboardHelper: SetupOnboardHelper): LiveData<Intent> =
        setupOnboardHelper.getSetupOnboardIntent(context)

    /**
     * The dashboard, then the house [houseId] on top of it; [lockId] is the lock to show there, or,
     * with [isNonLockDevice], the id of another device of the house.
     */
    @JvmStatic
    @JvmOverloads
    fun clearActivityStackToHouseTaskBuilder(
        context: Context,
        houseId: String,
        lockId: String? = null,
        isNonLockDevice: Boolean = false,
    ): TaskStackBuilder = houseTask(context, houseIntent(context, houseId).apply {
        if (lockId != null) putExtra(if (isNonLockDevice) DEVICE_EXTRAS_KEY else LOCK_EXTRAS_KEY, lockId)
    })

    @JvmStatic
    fun clearActivityStackToHouseSettingsTaskBuilder(context: Context, houseId: String): TaskStackBuilder =
        houseTask(context, houseIntent(context, houseId).putExtra(HOUSE_PAGE_EXTRAS_KEY, PAGE_SETTINGS))

    @JvmStatic
    fun clearActivityStackToHouseDoorbellTaskBuilder(context: Context, houseId: String): TaskStackBuilder =
        houseTask(context, houseIntent(context, houseId).putExtra(HOUSE_PAGE_EXTRAS_KEY, PAGE_DOORBELL))

    @JvmStatic
    fun clearActivityStackToHouseGuestListTaskBuilder(context: Context, houseId: String): TaskStackBuilder =
        houseTask(context, houseIntent(context, houseId).putExtra(HOUSE_PAGE_EXTRAS_KEY, PAGE_GUEST_LIST))

    /** The house screen opened on the lock [lockId]; the house screen finds the lock's house. */
    @JvmStatic
    fun clearActivityStackToHouseLockTaskBuilder(context: Context, lockId: String): TaskStackBuilder =
        houseTask(context, screen(context, HOUSE).putExtra(LOCK_EXTRAS_KEY, lockId))

    @JvmStatic
    fun getKeypadSettingsIntent(context: Context, keypadSerial: String?, lockId: String, settingsVersion: String): Intent =
        screen(context, KEYPAD_SETTINGS)
            .putExtra(LOCK_EXTRAS_KEY, lockId)
            .putExtra(KEYPAD_SERIAL_EXTRAS_KEY, keypadSerial)
            .putExtra(KEYPAD_SETTINGS_VERSION_EXTRAS_KEY, settingsVersion)

    private fun houseIntent(context: Context, houseId: String): Intent =
        screen(context, HOUSE).putExtra(HOUSE_EXTRAS_KEY, houseId)

    private fun houseTask(context: Context, house: Intent): TaskStackBuilder =
        TaskStackBuilder.create(context)
            .addNextIntent(clearActivityStackToKeychainIntent(context))
            .addNextIntent(house)
}
