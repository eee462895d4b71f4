package com.brabefen.luna.alarms.security_areas

import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.data.mapper.toSecurityArea
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsActivity
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * An area picked on the alarm dashboard opens the alarm settings on the hub's areas; the area chosen there opens
 * its settings, whose disarm confirmation row opens that sound's volume page, and a volume picked there is saved
 * to the cloud's area.
 */
@RunWith(RobolectricTestRunner::class)
class SecurityAreaSettingsFragmentTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun anAreaOpensItsSettingsAndSavesItsDisarmConfirmationVolume() {
        Luna.getApp().initToLevel(1)
        val area = MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1")
        cloud.put("alarms/A1/areas", Gson().toJson(listOf(area)))
        cloud.put("alarms/A1/areas/${area.areaId}", Gson().toJson(area))
        val intent = AlarmDeviceSettingsActivity.createIntent(
            ApplicationProvider.getApplicationContext(), AlarmHub.default().copy(ID = "A1"), area.toSecurityArea()
        )
        val controller = Robolectric.buildActivity(AlarmDeviceSettingsActivity::class.java, intent).setup()
        val activity = controller.get()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.alarm_device_settings_nav_host) as NavHostFragment
        val page = { navHost.childFragmentManager.primaryNavigationFragment as Fragment }
        assertTrue(page() is SecurityAreaHomeFragment)

        idleUntil { texts(page().requireView()).contains("Home") }
        click(page().requireView(), "Home")
        assertTrue(page() is SecurityAreaSettingsFragment)

        click(page().requireView(), activity.getString(R.string.disarm_confirmation))
        assertTrue(page() is VolumeSettingsFragment)
        click(page().requireView(), activity.getString(R.string.low_volume_text))
        idleUntil { sound(area.areaId) == "LOW" }
        assertEquals("LOW", sound(area.areaId))
        controller.pause().stop().destroy()
    }

    private fun sound(areaId: String): String? {
        val body = OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "alarms/A1/areas/$areaId").build()).execute()
            .use { it.body!!.string() }
        return JsonParser.parseString(body).asJsonObject.get("unsetConfirmationSound")?.asString
    }

    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            if (done()) break
            Thread.sleep(5)
        }
    }

    private fun click(root: View, text: String) {
        com.brabefen.luna.click(root, text)
        ShadowLooper.idleMainLooper()
    }
}
