/*
 * Checks that launching the camera integration from an alarm sensor's settings reaches a screen
 * listing the house's stored cameras. The test stores a house and a doorbell camera locally and
 * signs a user in. It lets the sensor-settings launcher start an activity from a plain opener,
 * builds that intent into the real activity, and polls its texts until the camera's name appears.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsActivity
import com.brabefen.luna.model.doorbell.dto.DoorbellDto
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.House
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.DoorbellData
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import com.brabefen.luna.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An alarm sensor's camera row opens the camera integration on the house's cameras to choose from. */
@RunWith(RobolectricTestRunner::class)
class ConnectToCameraActivityTest {

    @get:Rule
    val server = CloudApiRule()

    /**
     * The current user is global state, so clearing it keeps this test's sign-in out of later
     * tests in the same JVM.
     */
    @After
    fun tearDown() = User.setCurrentUser(null)

    @Test
    fun aSensorsCameraRowOpensOnTheHousesCameras() {
        val app = ApplicationProvider.getApplicationContext<Luna>()
        app.initToLevel(1)
        // The house and its camera as the app stores them; the signed-in user reads them from there.
        HouseData(House("house-cam", "Lake house")).save()
        DoorbellData(Doorbell(DoorbellDto("x6PORCH", "cam-1", null, name = "Porch", houseID = "house-cam"))).save()
        User.setCurrentUser(User("user-1"))

        // The sensor's settings page (an activity) is the opener.
        val opener = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        AlarmDeviceSettingsActivity.launchConnectToCameraActivity(opener, false, IntegrationEventType.ALARM_SENSOR_ACTIVATED,
            IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING, "hub-1", "house-cam", "sensor-1")
        // Robolectric records the launch rather than performing it, so the intent is read back
        // here and built into the activity by hand.
        val intent = shadowOf(opener).nextStartedActivity
        assertEquals(ConnectToCameraActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(ConnectToCameraActivity::class.java, intent).setup().get()

        waitUntil { "Porch" in texts(activity) }
        assertTrue("Porch" in texts(activity))
    }
}
