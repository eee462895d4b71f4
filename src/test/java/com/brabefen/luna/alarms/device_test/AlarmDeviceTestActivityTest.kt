package com.brabefen.luna.alarms.device_test

import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.ota.AlarmFirmwareUpdateActivity
import com.brabefen.luna.click
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import com.brabefen.luna.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A device's test: its request to the hub, and the end of the test that closes a device's setup. */
@RunWith(RobolectricTestRunner::class)
class AlarmDeviceTestActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun aTestTheCloudCannotTakeShowsItFailed() {
        val activity = start(isFromSetup = false)
        // Stopping the cloud before the click makes the test request fail, so the result has to
        // turn FAILED.
        cloud.stop()
        click(activity, activity.getString(R.string.alarm_device_test_start))
        waitUntil { activity.viewModel.state.value.testResult == AlarmDeviceTestState.TestResult.FAILED }
        // The state changes before the failure text is rendered, hence a second wait on the view's
        // texts.
        waitUntil { texts(activity).contains(activity.getString(R.string.alarm_device_test_failed)) }
        assertTrue(texts(activity).contains(activity.getString(R.string.alarm_device_test_failed)))
        activity.finish()
    }

    @Test
    fun doneAfterASetupOpensTheFirmwareUpdateWhenOneWaits() {
        cloud.put("alarms/A1/firmware", """{"updatesAvailable": true, "updateDetails": []}""")
        val activity = start(isFromSetup = true)
        // Done is pressed only once firmwareAvailable is true, so the click takes the firmware
        // update branch.
        waitUntil { activity.viewModel.state.value.firmwareAvailable }
        click(activity, activity.getString(R.string.done))
        val next = shadowOf(activity).nextStartedActivity
        // The launched intent's component class must be the firmware update activity.
        assertEquals(AlarmFirmwareUpdateActivity::class.java.name, next.component?.className)
        assertTrue(activity.isFinishing)
    }

    private fun start(isFromSetup: Boolean): AlarmDeviceTestActivity {
        Luna.getApp().initToLevel(1)
        val hub = AlarmHub.default().copy(ID = "A1", houseId = "H1")
        val intent = AlarmDeviceTestActivity.createIntent(
            RuntimeEnvironment.getApplication(), hub, "dc-1", AAEDeviceType.INDOOR_CONTACT, "", isFromSetup,
        )
        return Robolectric.buildActivity(AlarmDeviceTestActivity::class.java, intent).setup().get()
    }
}
