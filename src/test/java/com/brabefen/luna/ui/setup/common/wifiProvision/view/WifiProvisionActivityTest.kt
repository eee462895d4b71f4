package com.brabefen.luna.ui.setup.common.wifiProvision.view

import android.Manifest
import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.waitUntil
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** A lock's Wi-Fi module is provisioned step by step: permission, the home network, the push to the device. */
@RunWith(RobolectricTestRunner::class)
class WifiProvisionActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    @Test
    fun aDeviceThatCannotBeFoundEndsOnTheErrorStepAfterTheCredentials() {
        app.initToLevel(1)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        val intent = WifiProvisionActivity.newIntent(opener, "SN-W", "L-absent", null, ConnectedDeviceType.LOCK)
        val activity = Robolectric.buildActivity(WifiProvisionActivity::class.java, intent).setup().get()

        activity.findViewById<Button>(R.id.wifi_step_positive).performClick()
        ShadowLooper.idleMainLooper()
        activity.findViewById<EditText>(R.id.wifi_step_ssid).setText("Home")
        activity.findViewById<EditText>(R.id.wifi_step_password).setText("secret12")
        activity.findViewById<Button>(R.id.wifi_step_positive).performClick()

        val title = app.getString(R.string.connect_wifi_unknown_error_title)
        waitUntil { activity.findViewById<TextView>(R.id.wifi_step_title)?.text?.toString() == title }
        assertEquals(title, activity.findViewById<TextView>(R.id.wifi_step_title).text.toString())
        assertEquals("Home", activity.findViewById<TextView>(R.id.wifi_step_message).text.toString())
    }
}
