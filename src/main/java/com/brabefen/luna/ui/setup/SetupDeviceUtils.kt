package com.brabefen.luna.ui.setup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity.ISSNewDeviceSetupResultData
import com.brabefen.luna.utils.LunaIntents

/**
 * What a device setup hands back to the screen that started it, and where the app goes when a
 * setup is done: the house of the device just set up, or the dashboard.
 */
object SetupDeviceUtils {

    /** The result a setup screen put in its result intent, or null when it put none. */
    @JvmStatic
    fun extractISSNewDeviceSetupResultData(data: Intent?): ISSNewDeviceSetupResultData? =
        data?.extras?.let { ISSNewDeviceSetupResultData.Tools.getFromBundle<ISSNewDeviceSetupResultData>(it) }

    /** Ends [activity] with RESULT_OK and [data] as its result. */
    @JvmStatic
    fun finishWithResult(activity: Activity, data: ISSNewDeviceSetupResultData) {
        val bundle = Bundle(ISSNewDeviceSetupActivity.BUNDLE_CAPACITY)
        data.addToBundle(bundle)
        activity.setResult(Activity.RESULT_OK, Intent().putExtras(bundle))
        activity.finish()
    }

    /** A keypad was set up on the lock [lockId]. */
    @JvmStatic
    fun setKeypadComplete(activity: Activity, lockId: String) =
        finishWithResult(activity, ISSNewDeviceSetupResultData.KeypadSetupData(lockId))

    /** A bridge was set up for the lock [lockId]. */
    @JvmStatic
    fun setBridgeComplete(activity: Activity, lockId: String) =
        finishWithResult(activity, ISSNewDeviceSetupResultData.BridgeSetupData(lockId))

    /** The user left the device setup. */
    @JvmStatic
    fun exitDeviceSetup(activity: Activity) =
        finishWithResult(activity, ISSNewDeviceSetupResultData.ExitDeviceSetup)

    /**
     * The setup of a lock, or of a device on a lock, is done: the lock's house opens over the
     * dashboard, on that lock. Other results leave for the dashboard.
     */
    @JvmStatic
    fun setupComplete(context: Context, data: ISSNewDeviceSetupResultData, lockRepository: LockRepository) {
        val lockId = when (data) {
            is ISSNewDeviceSetupResultData.LockSetupData -> data.lockId
            is ISSNewDeviceSetupResultData.BridgeSetupData -> data.lockId
            is ISSNewDeviceSetupResultData.KeypadSetupData -> data.lockId
            else -> null
        }
        if (lockId == null) {
            goToKeyChain(context)
            return
        }
        val houseId = lockRepository.lockFromDB(lockId)?.houseID
        val task = if (houseId != null) {
            LunaIntents.clearActivityStackToHouseTaskBuilder(context, houseId, lockId)
        } else {
            LunaIntents.clearActivityStackToHouseLockTaskBuilder(context, lockId)
        }
        task.startActivities()
    }

    /** A device of the house [houseId] other than a lock (an alarm hub or device) was set up. */
    @JvmStatic
    fun setupComplete(context: Context, deviceId: String, houseId: String) {
        LunaIntents.clearActivityStackToHouseTaskBuilder(context, houseId, deviceId, isNonLockDevice = true)
            .startActivities()
    }

    @JvmStatic
    fun goToKeyChain(context: Context) {
        LunaIntents.clearStackAndStartKeychainActivity(context)
    }
}
