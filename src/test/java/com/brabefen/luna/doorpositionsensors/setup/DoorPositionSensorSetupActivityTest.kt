package com.brabefen.luna.doorpositionsensors.setup

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorMode
import com.brabefen.luna.doorpositionsensors.setup.viewmodel.DoorPositionSensorScanViewModel
import com.brabefen.luna.doorpositionsensors.setup.viewmodel.DoorPositionSensorSetupViewModel
import com.brabefen.luna.doorpositionsensors.utils.DoorPositionSensorDataStore
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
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
 * device yet): the sensor is looked for nearby (with Bluetooth off none is found, and trying again starts over), and
 * its setup step puts it on the user's smart opener in the cloud.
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

    private fun shows(activity: Activity, text: String) = texts(activity).contains(text)

    private fun lockOnTheCloud(id: String) = JsonParser.parseString(
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "locks/$id").build()).execute().use { it.body!!.string() }
    ).asJsonObject

    /** The setup step as the flow makes it, for the opener [lockId]; its state once it has settled. */
    private fun setUpOn(lockId: String): DoorPositionSensorSetupViewModel.ViewState {
        val database = Room.inMemoryDatabaseBuilder(
            ApplicationProvider.getApplicationContext<Context>(), LunaDatabase::class.java
        ).allowMainThreadQueries().build()
        try {
            val wrapper = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
            val locks = LockRepository(
                wrapper, Dispatchers.IO, database.lockDao(),
                BridgeRepository(wrapper, Dispatchers.IO, BridgeCapabilitiesRepository(wrapper)), LockCapabilitiesRepository(wrapper)
            )
            val viewModel = DoorPositionSensorSetupViewModel(
                lockId, "X-SN-1", DoorPositionSensorMode.TILT,
                DoorPositionSensorDataStore(ApplicationProvider.getApplicationContext()),
                locks, DeviceResourceRepository(), Dispatchers.IO
            )
            waitUntil(500, 10) { viewModel.uiState.value.viewState != DoorPositionSensorSetupViewModel.ViewState.Init }
            return viewModel.uiState.value.viewState
        } finally {
            database.close()
        }
    }

    @Test
    fun theSensorIsSetUpOnTheOpenerInTheCloudAndMarkedJustPaired() {
        opener("L1", "Front door")
        val state = setUpOn("L1") as DoorPositionSensorSetupViewModel.ViewState.Success

        val sensor = lockOnTheCloud("L1").getAsJsonObject("dps")
        assertEquals(sensor["_id"].asString, state.doorPositionSensorId)
        assertEquals("X-SN-1", sensor["serialNumber"].asString)
        assertEquals("H1", sensor["houseID"].asString)
        assertEquals(2, sensor.getAsJsonObject("settings")["mode"].asInt)
        assertTrue(DoorPositionSensorDataStore(ApplicationProvider.getApplicationContext()).isFirstTimeAfterPairing("X-SN-1"))
    }

    /**
     * The scan step as the flow makes it, for the sensor [serial] read from its QR code, while the sensor advertises
     * nearby: the scan runs on the Bluetooth manager's own adapter, so its scanner is the one to answer through. The
     * manager lives as long as the JVM: a scan that a previous test left running is still registered until the view
     * model's own scan replaces it, so the answer goes to the scan that is new.
     */
    private fun scanWhileTheSensorAdvertises(serial: String): DoorPositionSensorScanViewModel.ViewState {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val earlier = scanner.scanCallbacks.toSet()
        val viewModel = DoorPositionSensorScanViewModel(serial, DeviceResourceRepository(), Dispatchers.IO)
        for (i in 0 until 500) {
            if ((scanner.scanCallbacks - earlier).isNotEmpty()) break
            Thread.sleep(10)
        }
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName(serial)
        (scanner.scanCallbacks - earlier).single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -50, 0))
        waitUntil(500, 10) { viewModel.uiState.value.viewState != DoorPositionSensorScanViewModel.ViewState.Scanning }
        return viewModel.uiState.value.viewState
    }

    @Test
    fun theSensorFromTheQrCodeIsFoundWhenItAdvertisesNearby() {
        assertEquals(DoorPositionSensorScanViewModel.ViewState.Success, scanWhileTheSensorAdvertises("X-SN-1"))
    }

    @Test
    fun anOpenerTheUserDoesNotHaveCannotTakeTheSensor() {
        assertEquals(DoorPositionSensorSetupViewModel.ViewState.Error, setUpOn("L9"))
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
}
