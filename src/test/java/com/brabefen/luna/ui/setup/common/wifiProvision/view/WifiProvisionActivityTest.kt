/*
 * Launches WifiProvisionActivity for a lock or a bridge and walks it through the permission and
 * home-network steps with giveHomeNetwork(). It then waits for the step title to reach either the
 * online or the error text. Devices and the cloud rule's server are seeded before launch, and the
 * tests check which device received the network "Home". They also check what the server then holds
 * for each registered device. The bridge test reaches its device through a setup server and a
 * simulated access-point join; the lock test reaches its device through a Bluetooth scan answer.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.view

import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.BridgeData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.BridgeStandIn
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralStandIn
import com.brabefen.luna.waitUntil
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork

/** A lock's Wi-Fi module or a bridge is provisioned step by step: permission, the home network, the push to the device, its coming online. */
@RunWith(RobolectricTestRunner::class)
class WifiProvisionActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    /**
     * The Bluetooth manager is a shared instance, so tearDown sets its connectionFactory back to
     * null after each test and nothing set during one test carries into the next.
     */
    private val manager = BrabeFenBluetoothManager.getInstance()

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    @Test
    fun aDeviceThatCannotBeFoundEndsOnTheErrorStepAfterTheCredentials() {
        app.initToLevel(1)
        // Location permission is granted before launch; the permission step still needs the first
        // positive click in giveHomeNetwork().
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        // "L-absent" exists neither locally nor on the server, and the expected outcome is the
        // unknown-error step with the SSID "Home" as its message.
        val intent = WifiProvisionActivity.newIntent(opener, "SN-W", "L-absent", null, ConnectedDeviceType.LOCK)
        val activity = Robolectric.buildActivity(WifiProvisionActivity::class.java, intent).setup().get()

        giveHomeNetwork(activity)

        val title = app.getString(R.string.connect_wifi_unknown_error_title)
        waitUntil { activity.findViewById<TextView>(R.id.wifi_step_title)?.text?.toString() == title }
        assertEquals(title, activity.findViewById<TextView>(R.id.wifi_step_title).text.toString())
        assertEquals("Home", activity.findViewById<TextView>(R.id.wifi_step_message).text.toString())
    }

    /** POSTs [json] to the cloud stand-in at [path], as the lock's and the module's registration left them there. */
    private fun post(path: String, json: String): String {
        // Sends the request without any access token header and returns the response body as text.
        val http = URL(cloud.baseUrl() + path).openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write(json.toByteArray()) }
        return http.inputStream.use { it.readBytes().decodeToString() }
    }

    /** Two locks L-[tag]1/2 of house-[tag], each with a bridge [maker]1/2 registered on the cloud and stored: the bridges' ids. */
    private fun twoLocksWithBridges(tag: String, maker: String): List<String> = (1..2).map { n ->
        post("locks", """{"LockID":"L-$tag$n","LockName":"Door $n","SerialNumber":"S-$tag$n","HouseID":"house-$tag"}""")
        // The bridge's id is read from "bridgeID" in the response. For example, tag "v" and maker
        // "M-v" give locks L-v1 and L-v2 in house-v, with bridges M-v1 and M-v2, and the ids are
        // returned in that order.
        val id = JsonParser.parseString(post("bridges", """{"mfgBridgeID":"$maker$n","lockID":"L-$tag$n"}""")).asJsonObject["bridgeID"].asString
        LockData(Lock("L-$tag$n").apply { name = "Door $n"; serial = "S-$tag$n"; setHouseID("house-$tag") }).save()
        // Each bridge is stored locally with only its own lock in lockIds.
        BridgeData(Bridge(id, "$maker$n").apply { lockIds = listOf("L-$tag$n") }).save()
        id
    }

    /** Past the permission step, the user gives the network "Home" and its password. */
    private fun giveHomeNetwork(activity: WifiProvisionActivity) {
        // The first positive click passes the permission step, and idling the main looper runs the
        // work it posted, so the SSID and password fields exist before text is set.
        activity.findViewById<Button>(R.id.wifi_step_positive).performClick()
        ShadowLooper.idleMainLooper()
        activity.findViewById<EditText>(R.id.wifi_step_ssid).setText("Home")
        activity.findViewById<EditText>(R.id.wifi_step_password).setText("secret12")
        // The second positive click submits "Home" with its password.
        activity.findViewById<Button>(R.id.wifi_step_positive).performClick()
    }

    @Test
    fun aBridgeGivenTheNetworkOnItsAccessPointComesOnline() {
        app.initToLevel(1)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Two locks, each with a bridge registered for it; the first bridge is provisioned.
        val bridgeIds = twoLocksWithBridges("v", "M-v")
        val bridge = BridgeStandIn("M-v1")
        // The setup server's address is published through the system property
        // "luna.bridge.setupRoot"; the finally block clears it and stops the server even when an
        // assertion fails.
        System.setProperty("luna.bridge.setupRoot", bridge.startSetupServer(0))
        try {
            val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
            // The intent targets bridgeIds[0], the bridge of L-v1, with the access point name and
            // address given to the device.
            val intent = WifiProvisionActivity.newIntent(
                opener, "M-v1", bridgeIds[0], ConnectedDeviceType.VENUS, "Bridge-M-v1", "02:00:00:00:00:01", bridgeIds[0], "L-v1", true
            )
            val activity = Robolectric.buildActivity(WifiProvisionActivity::class.java, intent).setup().get()
            giveHomeNetwork(activity)

            // The phone joins the bridge's access point: the system offers the network the app requested.
            val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
            // Calls onAvailable on every registered network callback with a network built with id
            // 7. The callbacks are copied to a list first, so the loop does not walk the live
            // collection while the callbacks run.
            val joining = {
                connectivity.networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
            }
            val title = { activity.findViewById<TextView>(R.id.wifi_step_title)?.text?.toString() }
            val online = app.getString(R.string.wifi_provision_device_online)
            // joining is handed to waitUntil together with the condition, which waits for the
            // title to read online.
            waitUntil(1500, 20, joining) { title() == online }
            assertEquals(online, title())
            // The provisioned bridge must have received "Home", while the server still reports the
            // second bridge offline, so only the chosen bridge was touched.
            assertEquals("Home", bridge.network)
            assertTrue(cloud.get("bridges/" + bridgeIds[1]).contains("\"online\":false"))
        } finally {
            System.clearProperty("luna.bridge.setupRoot")
            bridge.stop()
        }
    }

    @Test
    fun aLockGivenTheNetworkOverBluetoothHasItsWifiModuleComeOnline() {
        // This test initialises the application to level 2, where the other tests use level 1, and
        // also grants the Bluetooth permissions and enables the adapter.
        app.initToLevel(2)
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN
        )
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        // Two locks, each with its Wi-Fi module registered for it; the first lock's module is provisioned.
        val moduleIds = twoLocksWithBridges("w", "WM-w")
        val modules = listOf(BridgeStandIn("WM-w1"), BridgeStandIn("WM-w2"))
        // Each lock peripheral gets its own module fitted, so that locks[0] carries modules[0] and
        // locks[1] carries modules[1].
        val locks = modules.map { module -> LockPeripheralStandIn().apply { fitWifiModule(module) } }
        // As StartWifiSetupActivity opens it for a lock's own module.
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        val intent = WifiProvisionActivity.newIntent(opener, "S-w1", "L-w1", null, ConnectedDeviceType.LOCK)
        val activity = Robolectric.buildActivity(WifiProvisionActivity::class.java, intent).setup().get()
        giveHomeNetwork(activity)

        val title = { activity.findViewById<TextView>(R.id.wifi_step_title)?.text?.toString() }
        val online = app.getString(R.string.wifi_provision_device_online)
        // scanAnswering is given the manager, a device address, the lock id L-w1 and the first
        // lock, and it runs alongside the wait for the online title.
        waitUntil(1500, 20, scanAnswering(manager, "00:11:22:33:44:57", "L-w1", locks[0])) { title() == online }
        assertEquals(online, title())
        // The network must reach both the first lock and its module, and the server's record of
        // that module must show networkSSID "Home".
        assertEquals("Home", locks[0].network)
        assertEquals("Home", modules[0].network)
        assertTrue(cloud.get("bridges/" + moduleIds[0]).contains("\"networkSSID\":\"Home\""))
        // The second module never receives a network, and the server still reports it offline.
        assertNull(modules[1].network)
        assertTrue(cloud.get("bridges/" + moduleIds[1]).contains("\"online\":false"))
    }
}
