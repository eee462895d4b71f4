package com.brabefen.luna.settings.bridgeV2

import android.content.Intent
import android.widget.Switch
import android.widget.TextView
import android.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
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

@RunWith(RobolectricTestRunner::class)
class BridgeSettingActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun opensBridgeSettingsForTheLockAndBridge() {
        val intent = BridgeSettingActivity.createIntent(ApplicationProvider.getApplicationContext(), "lock-1", "bridge-1")
        val activity = Robolectric.buildActivity(BridgeSettingActivity::class.java, intent).setup().get()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.bridge_setting_nav_host_fragment) as NavHostFragment
        val entry = navHost.navController.currentBackStackEntry!!
        assertEquals(R.id.bridgeSetting, entry.destination.id)
        assertEquals("lock-1", entry.arguments!!.getString("lockId"))
        assertEquals("bridge-1", entry.arguments!!.getString("bridgeId"))
        assertEquals(activity.getString(R.string.bridge_settings), activity.findViewById<Toolbar>(R.id.bridge_setting_header_toolbar)!!.title)
    }

    @Test
    fun closesWithoutABridgeId() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), BridgeSettingActivity::class.java)
            .putExtra(BridgeSettingActivity.EXTRA_LOCK_ID, "lock-1")
        // Android skips onResume after finish() in onCreate; Robolectric's setup() would not, so only create.
        val activity = Robolectric.buildActivity(BridgeSettingActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
    }

    /**
     * A bridge serving two locks, its settings opened for one: the page shows the bridge as the cloud has it, the
     * features page's offline notifications switch reaches the cloud, and the save page takes the lock off the bridge.
     */
    @Test
    fun theBridgePageShowsTheBridgeSwitchesItsNotificationsAndTakesTheLockOff() {
        fun send(method: String, path: String, json: String?) = OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + path)
            .method(method, json?.toRequestBody("application/json".toMediaType())).build()).execute().use { it.body!!.string() }
        val app = ApplicationProvider.getApplicationContext<Luna>().apply { initToLevel(1) }
        val bridgeId = JsonParser.parseString(send("POST", "bridges", """{"mfgBridgeID":"B-77","lockID":"L77"}""")).asJsonObject["bridgeID"].asString
        send("PUT", "bridges/$bridgeId/locks/L78", "{}")
        LockData(Lock("L77").apply { name = "Front"; setHouseID("house-b") }).save()

        val activity = Robolectric.buildActivity(BridgeSettingActivity::class.java, BridgeSettingActivity.createIntent(app, "L77", bridgeId)).setup().get()
        val serial = activity.getString(R.string.bridge_setting_serial, "B-77")
        waitUntil { activity.findViewById<TextView>(R.id.bridge_setting_serial)?.text == serial }
        assertEquals(activity.getString(R.string.bridge_setting_offline), activity.findViewById<TextView>(R.id.bridge_setting_status).text)

        activity.findViewById<TextView>(R.id.bridge_setting_features).performClick()
        waitUntil { activity.findViewById<Switch>(R.id.bridge_features_offline_notifications)?.isEnabled == true }
        activity.findViewById<Switch>(R.id.bridge_features_offline_notifications).performClick()
        val notifications = { JsonParser.parseString(send("GET", "bridges/$bridgeId/offlinenotifications", null)).asJsonObject["enabled"].asBoolean }
        waitUntil { notifications() }
        assertTrue(notifications())

        val navHost = activity.supportFragmentManager.findFragmentById(R.id.bridge_setting_nav_host_fragment) as NavHostFragment
        navHost.navController.popBackStack()
        waitUntil { activity.findViewById<TextView>(R.id.bridge_setting_remove_lock) != null }
        activity.findViewById<TextView>(R.id.bridge_setting_remove_lock).performClick()
        waitUntil { activity.findViewById<TextView>(R.id.save_bridge_remove) != null }
        activity.findViewById<TextView>(R.id.save_bridge_remove).performClick()
        waitUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
        val lockIds = JsonParser.parseString(send("GET", "bridges/$bridgeId", null)).asJsonObject.getAsJsonArray("lockIds")
        assertEquals(listOf("L78"), lockIds.map { it.asString })
    }
}
