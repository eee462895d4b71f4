/*
 * Checks what the Wi-Fi signal strength screen shows for a lock's bridge, against the cloud served
 * by CloudApiRule under Robolectric. Each test seeds the cloud over HTTP with seed and saves
 * matching lock and bridge records into the app's local store. It then starts the screen through
 * createIntent from a plain opener activity. The screen's text views are polled with waitUntil
 * because the bridge answer arrives asynchronously. Each assertion then repeats the polled
 * condition, so a timeout fails with the text actually shown.
 */
package com.brabefen.luna.ui.settings.bridge

import android.app.Activity
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.BridgeData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.BridgeStandIn
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.waitUntil
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Lock settings open the bridge's signal strength page for a lock on a bridge. */
@RunWith(RobolectricTestRunner::class)
class WifiSignalStrengthActivityTest {

    /**
     * A fresh cloud runs for each test; seed appends its paths to baseUrl().
     */
    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    /**
     * Posts json to baseUrl() plus path. Reading the input stream sends the request and waits for
     * the answer, so the seed is in place before the screen starts; an error status throws from
     * inputStream and fails the test.
     */
    private fun seed(path: String, json: String) {
        val http = URL(cloud.baseUrl() + path).openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write(json.toByteArray()) }
        http.inputStream.close()
    }

    private fun start(lockId: String): WifiSignalStrengthActivity {
        // createIntent needs a caller, so a bare Activity is built and set up only to serve as it.
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        val intent = WifiSignalStrengthActivity.createIntent(opener, lockId)
        return Robolectric.buildActivity(WifiSignalStrengthActivity::class.java, intent).setup().get()
    }

    @Test
    fun anUnreachableBridgeShowsTheFetchError() {
        // The cloud entries and the local records share lock L-ss and bridge serial B-ss. No
        // BridgeStandIn accepts a network for B-ss, so the screen's fetch ends in the error state.
        app.initToLevel(1)
        seed("locks", """{"LockID":"L-ss","HouseID":"house-s","SerialNumber":"S-ss"}""")
        seed("bridges", """{"mfgBridgeID":"B-ss","lockID":"L-ss"}""")
        LockData(Lock("L-ss").apply { name = "Front"; serial = "S-ss"; setHouseID("house-s") }).save()
        BridgeData(Bridge("bridge-ss", "B-ss").apply { lockIds = listOf("L-ss") }).save()

        val activity = start("L-ss")
        val header = activity.findViewById<TextView>(R.id.wifiSignalStrengthStatusHeader)
        val error = app.getString(R.string.signal_strength_error_header)
        // Once the header shows the error, the network field must show the no-bridge-connection
        // text.
        waitUntil { header.text.toString() == error }
        assertEquals(error, header.text.toString())
        assertEquals(
            app.getString(R.string.signal_strength_no_bridge_connection),
            activity.findViewById<TextView>(R.id.networkValue).text.toString(),
        )
    }

    @Test
    fun aBridgeOnlineOnItsNetworkShowsItAndOneStillOfflineShowsTheFetchError() {
        app.initToLevel(1)
        // Two locks, each on its own bridge (L-on1 with B-on1, L-on2 with B-on2), so one bridge
        // can report in while the other does not.
        for (n in 1..2) {
            seed("locks", """{"LockID":"L-on$n","HouseID":"house-s","SerialNumber":"S-on$n"}""")
            seed("bridges", """{"mfgBridgeID":"B-on$n","lockID":"L-on$n"}""")
            LockData(Lock("L-on$n").apply { name = "Door $n"; serial = "S-on$n"; setHouseID("house-s") }).save()
            BridgeData(Bridge("bridge-on$n", "B-on$n").apply { lockIds = listOf("L-on$n") }).save()
        }
        // The first bridge was given the home network at its setup and reported in on it.
        BridgeStandIn("B-on1").accept("Home")

        val online = start("L-on1")
        val network = online.findViewById<TextView>(R.id.networkValue)
        waitUntil { network.text.toString() == "Home" }
        assertEquals("Home", network.text.toString())
        // Only B-on1 accepted a network, so L-on2's page must end at the error header.
        val offline = start("L-on2")
        val header = offline.findViewById<TextView>(R.id.wifiSignalStrengthStatusHeader)
        waitUntil { header.text.toString() == app.getString(R.string.signal_strength_error_header) }
        assertEquals(app.getString(R.string.signal_strength_error_header), header.text.toString())
    }

    @Test
    fun anUnknownLockClosesThePage() {
        // No local lock L-none is saved, so the screen finishes during setup.
        app.initToLevel(1)
        assertTrue(start("L-none").isFinishing)
    }
}
