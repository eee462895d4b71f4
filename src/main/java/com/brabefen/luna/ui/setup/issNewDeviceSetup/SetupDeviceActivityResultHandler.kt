/*
 * Maps the result of a device's setup screen onto the activity that started it, chosen by request
 * code first and then by result code. The one entry point reads the result data and the lock id
 * from the returned Intent once, then branches. Every branch but the unknown-code one ends either
 * in a SetupDeviceUtils step (complete, finish with result, exit) or in setResult plus finish on
 * the given activity.
 */
package com.brabefen.luna.ui.setup.issNewDeviceSetup

import android.app.Activity
import android.content.Intent
import com.brabefen.luna.keypads.IKeypadSetup
import com.brabefen.luna.ui.setup.SetupDeviceUtils
import com.brabefen.luna.ui.setup.bridgeV2.reskinned.BridgeSetupReskinnedActivity
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity.ISSNewDeviceSetupResultData
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view.RemoteFactoryResetActivity
import com.brabefen.luna.ui.setup.reskin.SetupMode
import com.brabefen.luna.utils.LunaIntents
import org.slf4j.LoggerFactory

/**
 * Turns the result of a device's setup screen, started by the new-device router or the device
 * found screen under one of the request codes below, into the router's own result: the set-up
 * lock's id in an [ISSNewDeviceSetupResultData], and the router finishes.
 */
object SetupDeviceActivityResultHandler {

    private val logger = LoggerFactory.getLogger(SetupDeviceActivityResultHandler::class.java)

    /**
     * Each setup is started under one of these codes and its result comes back under the same
     * code, so the values must stay distinct. With two equal codes, the first matching branch of
     * the when would take both.
     */
    const val MODULE_COMPATIBLE_LOCK_REQUEST_CODE = 7
    const val BRIDGE_SETUP_REQUEST_CODE = 200
    const val KEYPAD_SETUP_REQUEST_CODE = 1000
    const val LOCK_SETUP_REQUEST_CODE = 1100
    const val WINDOW_ACTUATOR_HUB_REQUEST_CODE = 1101
    const val WINDOW_ACTUATOR_MULTI_DEVICE_REQUEST_CODE = 1102
    const val WINDOW_ACTUATOR_SINGLE_DEVICE_REQUEST_CODE = 1103
    const val REMOTE_FACTORY_RESET_REQUEST_CODE = 1104

    /** A window actuator setup that finished, with its hub or devices registered. */
    private val WINDOW_ACTUATOR_DONE_CODES = setOf(1001, 2)

    /**
     * JvmStatic and JvmOverloads let Java callers call this as a static method, with or without
     * setupMode. setupMode is only logged.
     */
    @JvmStatic
    @JvmOverloads
    fun handleISSDeviceSetupActivity(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        setupMode: SetupMode? = null,
    ) {
        logger.debug("setup result: request $requestCode, result $resultCode, mode $setupMode")
        // Null when there is no Intent or it carries no result data. Every branch that uses it
        // checks for null first.
        val resultData = SetupDeviceUtils.extractISSNewDeviceSetupResultData(data)
        // Null when data is null or the extra is missing. Branches needing a lock id fall through
        // to another case instead of failing.
        val lockId = data?.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY)
        // An unknown request code is only logged: no result is set and the activity is not
        // finished.
        when (requestCode) {
            BRIDGE_SETUP_REQUEST_CODE -> when {
                // The bridge screen's own completion code with a lock id is checked first. A plain
                // RESULT_OK then also needs extracted result data, and any other code cancels.
                resultCode == BridgeSetupReskinnedActivity.SETUP_COMPLETE_RESULT_CODE && lockId != null ->
                    SetupDeviceUtils.setBridgeComplete(activity, lockId)
                resultCode == Activity.RESULT_OK && resultData != null ->
                    SetupDeviceUtils.finishWithResult(activity, resultData)
                else -> cancel(activity)
            }
            KEYPAD_SETUP_REQUEST_CODE, LOCK_SETUP_REQUEST_CODE, MODULE_COMPATIBLE_LOCK_REQUEST_CODE -> when {
                // This is tested before the RESULT_OK check below, because that check cancels on
                // every other result code and would otherwise swallow the keypad's success code.
                requestCode == KEYPAD_SETUP_REQUEST_CODE && resultCode == IKeypadSetup.RESULT_SUCCESSFUL_SETUP && lockId != null ->
                    SetupDeviceUtils.setKeypadComplete(activity, lockId)
                resultCode != Activity.RESULT_OK -> cancel(activity)
                // Extracted result data wins over a bare lock id for all three request codes.
                resultData != null -> SetupDeviceUtils.finishWithResult(activity, resultData)
                // With RESULT_OK, no result data and only a lock id, a keypad goes to the
                // keypad-complete step. A lock or module-compatible lock instead finishes with
                // LockSetupData: for example LOCK_SETUP_REQUEST_CODE, RESULT_OK and lock id "L1"
                // give LockSetupData("L1"). With neither data nor lock id, the setup is exited.
                lockId != null && requestCode == KEYPAD_SETUP_REQUEST_CODE ->
                    SetupDeviceUtils.setKeypadComplete(activity, lockId)
                lockId != null -> SetupDeviceUtils.finishWithResult(
                    activity,
                    ISSNewDeviceSetupResultData.LockSetupData(lockId),
                )
                else -> SetupDeviceUtils.exitDeviceSetup(activity)
            }
            WINDOW_ACTUATOR_HUB_REQUEST_CODE,
            WINDOW_ACTUATOR_MULTI_DEVICE_REQUEST_CODE,
            WINDOW_ACTUATOR_SINGLE_DEVICE_REQUEST_CODE -> {
                // Either code in the done set or RESULT_OK counts as finished. Unlike the other
                // branches, the activity then ends with a bare RESULT_OK and no data.
                if (resultCode in WINDOW_ACTUATOR_DONE_CODES || resultCode == Activity.RESULT_OK) {
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                } else {
                    cancel(activity)
                }
            }
            // The remote factory reset of a found lock: the user's own lock is opened, an exit leaves the setup.
            REMOTE_FACTORY_RESET_REQUEST_CODE -> {
                // The reset screen returns its lock id under its own extra key, not
                // LOCK_EXTRAS_KEY.
                val resetLockId = data?.getStringExtra(RemoteFactoryResetActivity.EXTRAS_TAKE_ME_TO_LOCK)
                when {
                    resultCode == RemoteFactoryResetActivity.RESULT_TAKE_ME_TO_LOCK && resetLockId != null ->
                        SetupDeviceUtils.finishWithResult(activity, ISSNewDeviceSetupResultData.LockSetupData(resetLockId))
                    // EXIT_SETUP leaves the setup whether or not any data came back.
                    resultCode == RemoteFactoryResetActivity.EXIT_SETUP -> SetupDeviceUtils.exitDeviceSetup(activity)
                    else -> cancel(activity)
                }
            }
            else -> logger.warn("No setup started under request code $requestCode")
        }
    }

    /**
     * setResult must come before finish, so the canceled result is set when the activity ends.
     */
    private fun cancel(activity: Activity) {
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }
}
