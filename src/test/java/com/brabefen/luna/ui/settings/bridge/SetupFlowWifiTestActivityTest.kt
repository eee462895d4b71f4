/*
 * Opens SetupFlowWifiTestActivity for a lock stored both on the rule's cloud server and in the
 * local database. When the lock has a bridge, the page shows the signal-strength header, and
 * running the test ends in the unknown status with the button offering to try again. When there is
 * no bridge, the activity finishes during setup with RESULT_OK.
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
import org.robolectric.Shadows.shadowOf

/** The Wi-Fi module's setup opens this signal test for the lock once its bridge is on Wi-Fi. */
@RunWith(RobolectricTestRunner::class)
class SetupFlowWifiTestActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    /**
     * Each seed POSTs the JSON to the given path.
     */
    private fun seed(path: String, json: String) {
        val http = URL(cloud.baseUrl() + path).openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write(json.toByteArray()) }
        // Opening the input stream is what sends the request, and it throws on an HTTP error
        // status, so a rejected seed stops the test here.
        http.inputStream.close()
    }

    private fun lock(id: String, withBridge: Boolean) {
        app.initToLevel(1)
        // The serial on the cloud record matches the serial given to the local lock.
        seed("locks", """{"LockID":"$id","HouseID":"house-w","SerialNumber":"S-$id"}""")
        LockData(Lock(id).apply { name = "Front"; serial = "S-$id"; setHouseID("house-w") }).save()
        if (withBridge) {
            seed("bridges", """{"mfgBridgeID":"B-$id","lockID":"$id"}""")
            // Locally, the bridge is tied to the lock through lockIds; on the cloud, through
            // lockID.
            BridgeData(Bridge("bridge-$id", "B-$id").apply { lockIds = listOf(id) }).save()
        }
    }

    private fun start(lockId: String): SetupFlowWifiTestActivity {
        // A plain activity is built only to serve as the context for createIntent.
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        val intent = SetupFlowWifiTestActivity.createIntent(opener, lockId)
        return Robolectric.buildActivity(SetupFlowWifiTestActivity::class.java, intent).setup().get()
    }

    @Test
    fun anUnreachableBridgeOffersToTestAgain() {
        lock("L-sig", withBridge = true)
        val activity = start("L-sig")
        assertEquals(
            app.getString(R.string.setupflow_header_signal_strength),
            activity.findViewById<TextView>(R.id.header_action_bar_title).text.toString(),
        )

        activity.findViewById<TextView>(R.id.signalStrengthTestButton).performClick()
        val content = activity.findViewById<TextView>(R.id.signalStrengthContent)
        val unknown = app.getString(R.string.signal_strength_status_unknown)
        // Waits until the content shows the unknown status. The assert below fails the test if the
        // wait ended without it.
        waitUntil { content.text.toString() == unknown }

        assertEquals(unknown, content.text.toString())
        assertEquals(
            app.getString(R.string.general_try_again),
            activity.findViewById<TextView>(R.id.signalStrengthTestButton).text.toString(),
        )
    }

    @Test
    fun aLockWithoutBridgeMovesTheSetupOn() {
        lock("L-nob", withBridge = false)
        val activity = start("L-nob")
        // With no bridge, the activity finishes during setup, so this is checked right after start
        // with no waiting.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
