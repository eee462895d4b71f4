/*
 * Drives two Compose screens of the door sensor setup, the page that shows a found sensor and the
 * closing page. It clicks their buttons through Compose semantics and checks the result each
 * activity sets. The found page describes the sensor from the cloud rule's server, so the test
 * puts that resource there first. clickWhenShown steps frames until the button's text appears and
 * then invokes the click action.
 */
package com.brabefen.luna.doorpositionsensors.devicefound

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.success.DoorPositionSensorSuccessActivity
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The door sensor's "device found" page (the sensor as the cloud describes it) and its closing page: each goes on with RESULT_OK. */
@RunWith(RobolectricTestRunner::class)
class DoorPositionSensorDeviceFoundActivityTest {

    /**
     * The setup resource is put under this rule's baseUrl before the screen opens.
     */
    @get:Rule
    val cloud = CloudApiRule()

    private fun clickWhenShown(activity: Activity, text: String) {
        // Up to 600 rounds; each round advances the main looper by 16 ms and sleeps 5 ms, which
        // leaves time for background loading to finish.
        repeat(600) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (texts(activity).contains(text)) {
                var node: SemanticsNode? = nodes(activity.window.decorView).first { n ->
                    n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
                }
                // The text node may have no click action, so the search climbs to the nearest
                // ancestor that has one, such as the button around the label.
                while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
                // If no ancestor is clickable, this line fails with a null pointer error.
                node!!.config[SemanticsActions.OnClick].action!!.invoke()
                return
            }
            Thread.sleep(5)
        }
        throw AssertionError("\"$text\" never showed: ${texts(activity)}")
    }

    @Test
    fun theSensorTheCloudDescribesIsShownAndContinuing() {
        Luna.getApp().initToLevel(1)
        // The page looks the sensor up by its serial number, so the setup resource is put under
        // X-SN-1; its publicName is the text checked below.
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "devices/setupresources/X-SN-1")
            .put("""{"deviceType":"DOOR_POSITION_SENSOR","appDevices":{"publicName":"Door sensor"}}"""
                .toRequestBody("application/json".toMediaType())).build()).execute().close()
        val intent = DoorPositionSensorDeviceFoundActivity.createIntent(ApplicationProvider.getApplicationContext(), "X-SN-1")
        val activity = Robolectric.buildActivity(DoorPositionSensorDeviceFoundActivity::class.java, intent).setup().get()

        clickWhenShown(activity, activity.getString(R.string.continue_button))

        assertTrue(texts(activity).contains("Door sensor"))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun theClosingPageEndsTheSetup() {
        Luna.getApp().initToLevel(1)
        val intent = DoorPositionSensorSuccessActivity.createIntent(ApplicationProvider.getApplicationContext(), "X-SN-1")
        val activity = Robolectric.buildActivity(DoorPositionSensorSuccessActivity::class.java, intent).setup().get()

        clickWhenShown(activity, activity.getString(R.string.dps_add_to_dashboard_button))

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The closing page also returns request code 1 in its result intent; 0 is only the default
        // for a missing extra.
        assertEquals(1, shadowOf(activity).resultIntent.getIntExtra("ACTIVITY_REQUEST_CODE", 0))
    }
}
