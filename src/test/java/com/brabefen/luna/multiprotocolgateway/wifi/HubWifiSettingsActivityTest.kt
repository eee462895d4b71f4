/*
 * Drives HubWifiSettingsActivity under Robolectric against the server from CloudApiRule. Each test
 * saves a house and a lock with serial S-hub, may set hub WS1's data on the server through send,
 * and starts the activity on a route. It then polls with runUntil until the expected text or
 * finishing appears. The disconnect tests check the server's lock list and whether the activity
 * closes. The list test checks that the lock's name and the hub's device names are shown.
 */
package com.brabefen.luna.multiprotocolgateway.wifi

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.multiprotocolgateway.wifi.navroute.HubSettingsRoute
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * A lock's hub settings, opened as the lock settings open them: the devices connected to the hub, and taking the lock
 * off the hub.
 */
@RunWith(RobolectricTestRunner::class)
class HubWifiSettingsActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * Kept so tearDown can delete the rows setUp saved.
     */
    private lateinit var house: HouseData
    private lateinit var lock: LockData

    @Before
    fun setUp() {
        Luna.getApp().initToLevel(1)
        house = HouseData(House("house-hub", "Home")).also { it.save() }
        // The serial matches the path the tests use to put the lock on hub WS1.
        lock = LockData(Lock("L-hub").apply { name = "Front"; serial = "S-hub"; setHouseID("house-hub") }).also { it.save() }
    }

    @After
    fun tearDown() {
        // Rows are deleted after each test, so each test runs against only the rows its own setUp
        // saved.
        lock.delete()
        house.delete()
    }

    private fun send(method: String, path: String, json: String? = null): String {
        // No JSON means no body, as the GET call passes; the PUT calls pass "{}" because OkHttp
        // refuses a PUT without a body.
        val body = json?.toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(cloud.baseUrl() + path).method(method, body).build()
        // use closes the response once the body is read.
        return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

    private fun start(route: HubSettingsRoute): Activity {
        // WS1 names the hub and L-hub the lock; the route picks which page opens.
        val intent = HubWifiSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), "WS1", "L-hub", route)
        // setup() takes the activity through create, start, resume and visible before returning
        // it.
        return Robolectric.buildActivity(HubWifiSettingsActivity::class.java, intent).setup().get()
    }

    /** Polls without idling the looper while a spinner may show; idles it once the condition holds. */
    private fun runUntil(what: String, done: () -> Boolean) {
        // Each round advances the main looper by 16 ms, then sleeps 10 ms on the test thread. So
        // 1500 rounds give about 24 s of looper time and at least 15 s of real time before the
        // named AssertionError.
        repeat(1500) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("$what never happened")
    }

    @Test
    fun theLockIsTakenOffItsHubAndTheSettingsClose() {
        // Puts the lock on hub WS1 first, so there is something to disconnect.
        send("PUT", "wasystems/WS1/locks/S-hub", "{}")
        val activity = start(HubSettingsRoute.HUB_DISCONNECT_DEVICE)
        val button = activity.getString(R.string.hub_disconnect_device_button)
        runUntil("the disconnect page") { button in texts(activity) }

        click(activity, button)

        runUntil("the settings closing") { activity.isFinishing }
        // An empty JSON array from the hub's lock list shows the lock was taken off.
        assertEquals("[]", send("GET", "wasystems/WS1/locks"))
    }

    @Test
    fun aLockTheHubDoesNotHaveStaysAndTheFailureIsShown() {
        // No PUT here, so the hub has no lock S-hub and the disconnect is expected to fail.
        val activity = start(HubSettingsRoute.HUB_DISCONNECT_DEVICE)
        val button = activity.getString(R.string.hub_disconnect_device_button)
        runUntil("the disconnect page") { button in texts(activity) }

        click(activity, button)

        val error = activity.getString(R.string.disconnect_hub_error_message)
        runUntil("the failure banner") { error in texts(activity) }
        // The failed disconnect leaves the activity open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theHubListsItsLockAndItsZigbeeDevices() {
        send("PUT", "wasystems/WS1/locks/S-hub", "{}")
        // Gives the hub one remote and one actuator besides the lock.
        send("PUT", "wasystems/WS1/devices", """{"hubs":[],"remotes":[{"remoteID":"R1","systemID":"WS1","name":"Hall remote"}],
            "actuators":[{"actuatorID":"A1","systemID":"WS1","name":"Kitchen window"}]}""")
        val activity = start(HubSettingsRoute.HUB_CONNECTED_DEVICE_LIST)

        // "Front" is the saved lock's name; the other two come from the hub's device list.
        runUntil("the connected devices") { texts(activity).containsAll(listOf("Front", "Kitchen window", "Hall remote")) }
    }
}
