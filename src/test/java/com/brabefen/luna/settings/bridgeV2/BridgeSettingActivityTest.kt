/*
 * Tests BridgeSettingActivity, which hosts a navigation graph of settings pages for the lock and
 * bridge named in its intent. The first two tests check the start page and its arguments, and that
 * a missing bridge ID ends the activity during onCreate. The longer tests register a bridge on the
 * cloud and sync its locks into the app with syncLocksFromCloud. They then click through the
 * pages, waiting with waitUntil for background loads, and check the results both on screen and by
 * reading the cloud back over plain HTTP. One also opens the bridge settings deep link through
 * DeepLinkProxyActivity to see which lock still resolves to the bridge.
 */
package com.brabefen.luna.settings.bridgeV2

import android.content.Intent
import android.net.Uri
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.database.syncLocksFromCloud
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.proxy.DeepLinkProxyActivity
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BridgeSettingActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun opensBridgeSettingsForTheLockAndBridge() {
        // createIntent carries the lock and bridge IDs as extras.
        val intent = BridgeSettingActivity.createIntent(ApplicationProvider.getApplicationContext(), "lock-1", "bridge-1")
        val activity = Robolectric.buildActivity(BridgeSettingActivity::class.java, intent).setup().get()
        // The nav host fragment owns the navigation controller whose back stack is checked below.
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.bridge_setting_nav_host_fragment) as NavHostFragment
        // After setup, the current back-stack entry is the start page.
        val entry = navHost.navController.currentBackStackEntry!!
        assertEquals(R.id.bridgeSetting, entry.destination.id)
        // The start page receives the IDs as the lockId and bridgeId arguments.
        assertEquals("lock-1", entry.arguments!!.getString("lockId"))
        assertEquals("bridge-1", entry.arguments!!.getString("bridgeId"))
        // The toolbar shows the bridge settings title.
        assertEquals(activity.getString(R.string.bridge_settings), activity.findViewById<Toolbar>(R.id.bridge_setting_header_toolbar)!!.title)
    }

    @Test
    fun closesWithoutABridgeId() {
        // The intent carries only the lock ID extra.
        val intent = Intent(ApplicationProvider.getApplicationContext(), BridgeSettingActivity::class.java)
            .putExtra(BridgeSettingActivity.EXTRA_LOCK_ID, "lock-1")
        // Android skips onResume after finish() in onCreate; Robolectric's setup() would not, so only create.
        val activity = Robolectric.buildActivity(BridgeSettingActivity::class.java, intent).create().get()
        // isFinishing shows that finish() was called during onCreate.
        assertTrue(activity.isFinishing)
    }

    /**
     * A bridge serving two locks of the user, synced by the app, its settings opened for one: the page shows the bridge as
     * the cloud has it, the features page's offline notifications switch reaches the cloud and its close button goes back
     * to the bridge's page, and the save page takes the lock off the bridge, whose settings link then opens for the other only.
     */
    @Test
    fun theBridgePageShowsTheBridgeSwitchesItsNotificationsAndTakesTheLockOff() {
        // Plain HTTP call to the cloud that returns the body text. A null json sends no body, as a
        // GET needs.
        fun send(method: String, path: String, json: String?) = OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + path)
            .method(method, json?.toRequestBody("application/json".toMediaType())).build()).execute().use { it.body!!.string() }
        // Registers bridge B-77 serving L77, and reads the cloud's bridgeID from the answer.
        val bridgeId = JsonParser.parseString(cloud.post("bridges", """{"mfgBridgeID":"B-77","lockID":"L77","model":"CORONADO"}""")).asJsonObject["bridgeID"].asString
        // Adds L78 to the same bridge, so the bridge serves two locks.
        send("PUT", "bridges/$bridgeId/locks/L78", "{}")
        // Makes both locks known to the app for this account.
        syncLocksFromCloud(cloud, "bs@example.com", """{"LockID":"L77","LockName":"Front"}""", """{"LockID":"L78","LockName":"Back"}""")
        val app = ApplicationProvider.getApplicationContext<Luna>()

        // The settings are opened for L77.
        val activity = Robolectric.buildActivity(BridgeSettingActivity::class.java, BridgeSettingActivity.createIntent(app, "L77", bridgeId)).setup().get()
        val serial = activity.getString(R.string.bridge_setting_serial, "B-77")
        // The expected serial text is the string resource formatted with the manufacturer ID. The
        // wait lasts until the page has loaded it.
        waitUntil { activity.findViewById<TextView>(R.id.bridge_setting_serial)?.text == serial }
        // The status line shows the offline text.
        assertEquals(activity.getString(R.string.bridge_setting_offline), activity.findViewById<TextView>(R.id.bridge_setting_status).text)

        // Opens the features page.
        activity.findViewById<TextView>(R.id.bridge_setting_features).performClick()
        // Waits until the switch exists and is enabled before clicking it.
        waitUntil { activity.findViewById<Switch>(R.id.bridge_features_offline_notifications)?.isEnabled == true }
        activity.findViewById<Switch>(R.id.bridge_features_offline_notifications).performClick()
        // Reads the bridge's offline-notifications flag back from the cloud.
        val notifications = { JsonParser.parseString(send("GET", "bridges/$bridgeId/offlinenotifications", null)).asJsonObject["enabled"].asBoolean }
        // The switch's update reaches the cloud in the background, so the cloud is polled.
        waitUntil { notifications() }
        assertTrue(notifications())

        val toolbar = activity.findViewById<Toolbar>(R.id.bridge_setting_header_toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.bridge_setting_nav_host_fragment) as NavHostFragment
        // Waits until the bridge page's remove-lock view is back on screen.
        waitUntil { activity.findViewById<TextView>(R.id.bridge_setting_remove_lock) != null }
        // The destination is the bridge page again and the activity is not finishing, so the close
        // went back a page rather than ending the activity.
        assertEquals(R.id.bridgeSetting, navHost.navController.currentDestination?.id)
        assertFalse(activity.isFinishing)
        // Remove-lock leads to the save page.
        activity.findViewById<TextView>(R.id.bridge_setting_remove_lock).performClick()
        waitUntil { activity.findViewById<TextView>(R.id.save_bridge_remove) != null }
        // Confirms on the save page.
        activity.findViewById<TextView>(R.id.save_bridge_remove).performClick()
        // The activity ends once the lock is taken off.
        waitUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
        // The cloud now lists only L78 on the bridge.
        val lockIds = JsonParser.parseString(send("GET", "bridges/$bridgeId", null)).asJsonObject.getAsJsonArray("lockIds")
        assertEquals(listOf("L78"), lockIds.map { it.asString })

        val link = { lockId: String ->
            val proxy = Robolectric.buildActivity(DeepLinkProxyActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse("luna://settings/bridge?lockId=$lockId"))).setup().get()
            ShadowLooper.idleMainLooper()
            shadowOf(proxy).nextStartedActivity?.getStringExtra(BridgeSettingActivity.EXTRA_BRIDGE_ID)
        }
        // L77 no longer resolves to a bridge, while L78 still leads to it.
        assertEquals(listOf(null, bridgeId), listOf(link("L77"), link("L78")))
    }

    /** With the cloud gone, switching offline notifications on fails: the switch goes back off once, and stays off. */
    @Test
    fun aFailedNotificationsSwitchGoesBackAndStays() {
        // Registers bridge B-88 serving L88.
        val bridgeId = JsonParser.parseString(cloud.post("bridges", """{"mfgBridgeID":"B-88","lockID":"L88","model":"CORONADO"}""")).asJsonObject["bridgeID"].asString
        // Makes L88 known to the app.
        syncLocksFromCloud(cloud, "bn@example.com", """{"LockID":"L88","LockName":"Front"}""")
        val app = ApplicationProvider.getApplicationContext<Luna>()
        val activity = Robolectric.buildActivity(BridgeSettingActivity::class.java, BridgeSettingActivity.createIntent(app, "L88", bridgeId)).setup().get()
        val serial = activity.getString(R.string.bridge_setting_serial, "B-88")
        // Waits until the bridge page has loaded its serial.
        waitUntil { activity.findViewById<TextView>(R.id.bridge_setting_serial)?.text == serial }
        activity.findViewById<TextView>(R.id.bridge_setting_features).performClick()
        waitUntil { activity.findViewById<Switch>(R.id.bridge_features_offline_notifications)?.isEnabled == true }
        // Keeps the switch, since its state is sampled after the click.
        val switch = activity.findViewById<Switch>(R.id.bridge_features_offline_notifications)

        // The cloud stops only after the pages have loaded, so only the switch's update fails.
        cloud.stop()
        switch.performClick()
        // First waits for the switch to turn back off.
        waitUntil { !switch.isChecked }
        // Then samples fifty times about 20 ms apart, running the looper each time, so a later
        // flip back on would be caught.
        val seen = (1..50).map { Thread.sleep(20); ShadowLooper.idleMainLooper(); switch.isChecked }
        // The message lists every sample.
        assertFalse(seen.toString(), true in seen)
    }
}
