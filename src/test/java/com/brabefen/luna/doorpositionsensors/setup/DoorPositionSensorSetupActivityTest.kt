package com.brabefen.luna.doorpositionsensors.setup

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorMode
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The door position sensor's setup, started as its opener starts it (a serial number from the sensor's QR code, no
 * device yet): the sensor is looked for nearby, set up on the user's smart opener in the cloud, and handed back.
 */
@RunWith(RobolectricTestRunner::class)
class DoorPositionSensorSetupActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val saved = mutableListOf<LockData>()
    private val adapter = BrabeFenBluetoothManager.getInstance().bluetoothAdapter!!

    @Before
    fun setUp() {
        Luna.getApp().initToLevel(1)
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun tearDown() {
        saved.forEach { it.delete() }
    }

    /** A smart opener of the user's, on the cloud and stored as the last sync stores it. */
    private fun opener(id: String, name: String) {
        val json = """{"LockID":"$id","LockName":"$name","HouseID":"H1","SerialNumber":"KA-$id"}"""
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "locks")
            .post(json.toRequestBody("application/json".toMediaType())).build()).execute().close()
        saved += LockData(Lock(JsonParser.parseString(json).asJsonObject)).also { it.save() }
    }

    private fun start(): Activity {
        val intent = DoorPositionSensorSetupActivity.createIntent(
            ApplicationProvider.getApplicationContext(), null, "X-SN-1", DoorPositionSensorMode.TILT
        )
        return Robolectric.buildActivity(DoorPositionSensorSetupActivity::class.java, intent).setup().get()
    }

    /** Lets the screens run (in frames, as a spinner keeps drawing) until [text] shows. */
    private fun runUntilShown(activity: Activity, text: String) {
        repeat(600) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (shows(activity, text)) return
            Thread.sleep(5)
        }
        throw AssertionError("\"$text\" never showed: ${texts(activity)}")
    }

    /** The sensor answers the running scan under its serial number. */
    private fun sensorNearby(serial: String) {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        for (i in 0 until 600) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (scanner.scanCallbacks.isNotEmpty()) break
            Thread.sleep(5)
        }
        assertTrue("no scan started", scanner.scanCallbacks.isNotEmpty())
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName(serial)
        scanner.scanCallbacks.forEach { callback: ScanCallback ->
            callback.onScanResult(ScanSettingsAllMatches, ScanResult(device, null, -40, 0L))
        }
    }

    private fun texts(activity: Activity): List<String> = nodes(activity.window.decorView)
        .flatMap { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }

    private fun shows(activity: Activity, text: String) = texts(activity).contains(text)

    private fun click(root: View, text: String) {
        var node: SemanticsNode? = nodes(root).first { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
        }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun lockOnTheCloud(id: String) = JsonParser.parseString(
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "locks/$id").build()).execute().use { it.body!!.string() }
    ).asJsonObject

    @Test
    fun theSensorNearbyIsSetUpOnTheUsersOpenerAndHandedBack() {
        opener("L1", "Front door")
        val activity = start()
        runUntilShown(activity, activity.getString(R.string.setup_dps_begin_navigation_label))
        click(activity.window.decorView, activity.getString(R.string.setup_dps_begin_navigation_label))
        sensorNearby("X-SN-1")
        val done = activity.getString(R.string.dps_add_to_dashboard_button)
        runUntilShown(activity, done)
        click(activity.window.decorView, done)

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val sensor = lockOnTheCloud("L1").getAsJsonObject("dps")
        assertEquals("X-SN-1", sensor["serialNumber"].asString)
        assertEquals(2, sensor.getAsJsonObject("settings")["mode"].asInt)
        assertEquals(sensor["_id"].asString,
            result.resultIntent.getStringExtra("com.brabefen.luna.doorpositionsensors.setup::result.doorpositionsensorid"))
    }

    @Test
    fun withTwoOpenersTheUserChoosesTheOneTheSensorGoesOn() {
        opener("L1", "Front door")
        opener("L2", "Back door")
        val activity = start()
        runUntilShown(activity, activity.getString(R.string.setup_dps_begin_navigation_label))
        click(activity.window.decorView, activity.getString(R.string.setup_dps_begin_navigation_label))
        sensorNearby("X-SN-1")
        runUntilShown(activity, "Back door")
        assertTrue(shows(activity, "Front door"))
        click(activity.window.decorView, "Back door")
        click(activity.window.decorView, activity.getString(R.string.next))
        runUntilShown(activity, activity.getString(R.string.dps_add_to_dashboard_button))

        assertEquals("X-SN-1", lockOnTheCloud("L2").getAsJsonObject("dps")["serialNumber"].asString)
        assertTrue(!lockOnTheCloud("L1").has("dps"))
    }

    @Test
    fun withBluetoothOffNoSensorIsFoundAndTryingAgainStartsOver() {
        opener("L1", "Front door")
        shadowOf(adapter).setEnabled(false)
        val activity = start()
        runUntilShown(activity, activity.getString(R.string.setup_dps_begin_navigation_label))
        click(activity.window.decorView, activity.getString(R.string.setup_dps_begin_navigation_label))
        runUntilShown(activity, activity.getString(R.string.nuimo_troubleshooting_error_screen_title))

        click(activity.window.decorView, activity.getString(R.string.troubleshooting_error_screen_action_text))
        runUntilShown(activity, activity.getString(R.string.setup_dps_begin_navigation_label))
        assertTrue(shows(activity, activity.getString(R.string.setup_dps_begin_navigation_label)))
    }

    private companion object {
        const val ScanSettingsAllMatches = 1
    }
}
