package com.brabefen.luna.ui.settings.doorSense

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.ui.settings.calibration.reskin.LockCalibrationReskinnedActivity
import com.brabefen.luna.ui.setup.DeviceInstallationWebviewActivity
import com.brabefen.luna.waitUntil
import com.brabefen.luna.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The lock settings' DoorSense page: it leads to the sensor's install guide, and enabling runs the calibration, which ends the page. */
@RunWith(RobolectricTestRunner::class)
class DoorSenseActivityTest {

    @Test
    fun theGuideOpensAndEnablingCalibratesTheLockThenCloses() {
        val intent = DoorSenseActivity.createIntent(ApplicationProvider.getApplicationContext(), "lock-ds", "S-ds")
        val activity = Robolectric.buildActivity(DoorSenseActivity::class.java, intent).setup().get()
        val guide = activity.getString(R.string.setup_devices_install_door_sense_button_text_redesign)
        waitUntil { guide in texts(activity) }

        click(activity, guide)
        assertEquals(DeviceInstallationWebviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.onEnableDoorSense()
        val calibration = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LockCalibrationReskinnedActivity::class.java.name, calibration.component!!.className)
        assertFalse(activity.isFinishing)
        shadowOf(activity).receiveResult(calibration, Activity.RESULT_OK, null)
        assertTrue(activity.isFinishing)
    }
}
