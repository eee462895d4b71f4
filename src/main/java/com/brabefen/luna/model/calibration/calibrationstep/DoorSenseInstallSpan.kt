/*
 * A clickable text span that, when tapped, opens the door sense installation instructions web view
 * for the lock being calibrated, using that lock's serial number.
 */
package com.brabefen.luna.model.calibration.calibrationstep

import android.text.style.ClickableSpan
import android.view.View

import com.brabefen.luna.ui.settings.calibration.LockCalibrationActivity
import com.brabefen.luna.ui.setup.DeviceInstallationWebviewActivity
import com.brabefen.luna.utils.InstallInstructionsType

class DoorSenseInstallSpan(
    private val activity: LockCalibrationActivity,
    private val performer: CalibrationStepPerformer
): ClickableSpan() {
    /**
     * The activity is started from the calibration activity, with its application context passed
     * for building the intent.
     */
    override fun onClick(widget: View) {
        activity.startActivity(
            DeviceInstallationWebviewActivity.createIntent(
                appContext = activity.applicationContext,
                webAppURL = null,
                serialNumber = performer.calibrator.lock.serial,
                flowName = null,
                instructionPageNumber = 230,
                installInstructionsType = InstallInstructionsType.DoorSenseInstallInstructions
            )
        )
    }

}
