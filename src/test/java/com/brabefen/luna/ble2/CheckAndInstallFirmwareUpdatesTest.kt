/*
 * Tests the background firmware check-and-install against a cloud server seeded over HTTP and a
 * fake lock connection that reports the given chip versions and records what it installs.
 * runUpdate puts that fake on the shared Bluetooth manager and starts the update on its own
 * thread. It waits for the update's scan callback to register, feeds it a scan result for the
 * lock, then pumps the main looper until the thread ends. Progress and result events arrive
 * through a listener on the app bus, and installs gather in a list. Both are fields, so each test
 * reads what all of its runs left behind.
 */
package com.brabefen.luna.ble2

import android.bluetooth.le.ScanResult
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.busEvents.FirmwareUpdateEvent
import com.brabefen.luna.utils.libextensions.LunaBus
import com.squareup.otto.Subscribe
import io.reactivex.Observable
import io.reactivex.Single
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The lock firmware check-and-install that the lock screen and the lock setup run in the background. */
@RunWith(RobolectricTestRunner::class)
class CheckAndInstallFirmwareUpdatesTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * A process-wide singleton, so a connection factory set here outlives the test unless tearDown
     * clears it.
     */
    private val manager = BrabeFenBluetoothManager.getInstance()
    /**
     * Each entry is "chip:flag": the flag tells whether the installed image bytes contain "v2",
     * which shows the image was the one seeded for that chip and version.
     */
    private val installed = mutableListOf<String>()
    private val events = mutableListOf<FirmwareUpdateEvent>()
    /**
     * Registered on the bus only while runUpdate runs, so it records just that run's firmware
     * events.
     */
    private val listener = object {
        @Subscribe
        fun on(event: FirmwareUpdateEvent) {
            events += event
        }
    }

    @After
    fun tearDown() {
        // Clears the fake so later tests in the same JVM don't connect through it.
        manager.connectionFactory = null
    }

    /**
     * PUTs a JSON body to the cloud rule's server at path, to state the firmware info or image the
     * update will fetch.
     */
    private fun seed(path: String, json: String) {
        val http = URL(cloud.baseUrl() + path).openConnection() as HttpURLConnection
        http.requestMethod = "PUT"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write(json.toByteArray()) }
        // Reading the input stream sends the request and waits for the response, so the data is
        // stored before the update starts.
        http.inputStream.close()
    }

    /** Runs the update as the lock screen does, on a background thread, with the lock found by the scan. */
    private fun runUpdate(versions: Map<String, String>): CheckAndInstallFirmwareUpdates {
        // With the adapter off, the update would not reach its scan, and the scan-callback wait
        // below would never end.
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        manager.connectionFactory = BrabeFenBluetoothManager.ConnectionFactory { id, _, _ ->
            object : BrabeFenBluetoothManager.GenericBluetoothConnection(id) {
                override fun disconnect() = Unit
                // The update compares these versions with the cloud's list to pick the chips it
                // installs.
                override fun getFirmwareVersions(): Single<Map<String, String>> = Single.just(versions)
                override fun installFirmware(chip: String, image: ByteArray): Observable<Float> {
                    // The image bytes passed in decide the flag: the seeded image {"image":"v2"}
                    // gives "main:true".
                    installed += chip + ":" + String(image).contains("v2")
                    // Each value becomes a progress event, so one install yields progress 0.5 then
                    // 1.
                    return Observable.just(0.5f, 1f)
                }
            }
        }
        val update = CheckAndInstallFirmwareUpdates("lock-7")
        LunaBus.getInstance().register(listener)
        // A scan a previous test left running on the JVM-wide manager stays registered until the update's replaces it.
        val scanner = shadowOf(manager.bluetoothAdapter!!.bluetoothLeScanner)
        val earlier = scanner.scanCallbacks.toSet()
        // The update blocks while it scans and talks to the lock, so it runs on its own thread and
        // the test thread is free to drive it.
        val worker = Thread(update).apply { start() }
        // Polls until a callback appears that was not there before the start, so a leftover scan
        // is never the one answered.
        while ((scanner.scanCallbacks - earlier).isEmpty()) Thread.sleep(10)
        // The device name equals the id the update was built with, so this scan result names the
        // lock it looks for.
        val device = manager.bluetoothAdapter!!.getRemoteDevice("00:11:22:33:44:07").also { shadowOf(it).setName("lock-7") }
        @Suppress("DEPRECATION")
        (scanner.scanCallbacks - earlier).single().onScanResult(0, ScanResult(device, null, -50, 0))
        // Each pass runs what the worker queued on the main looper. The last idle after the thread
        // ends flushes its final posts before the listener is removed.
        while (worker.isAlive) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        ShadowLooper.idleMainLooper()
        LunaBus.getInstance().unregister(listener)
        return update
    }

    @Test
    fun installsEachNewerChipImageAndPostsProgressThenSuccess() {
        // The cloud has main at 2.0 and radio at 1.1. With the lock at main 1.0 and radio 1.1,
        // only main is newer, so only main is installed.
        seed("locks/lock-7/firmware", """{"updateInfo":[{"chip":"main","githash":"a","version":"2.0"},{"chip":"radio","githash":"b","version":"1.1"}]}""")
        seed("locks/lock-7/firmware/main/2.0", """{"image":"v2"}""")

        val update = runUpdate(mapOf("main" to "1.0", "radio" to "1.1"))

        assertEquals(CheckAndInstallFirmwareUpdates.Result.Success, update.result)
        assertEquals(listOf("main:true"), installed)
        // Two progress events come from the one install (0.5, 1), then a closing event at 1 marks
        // the run done.
        assertEquals(listOf(0.5f, 1f, 1f), events.map { it.progressEvent.progress })
        assertEquals(listOf(false, false, true), events.map { it.progressEvent.isDone })
        assertEquals(CheckAndInstallFirmwareUpdates.Result.Success, events.last().result)
    }

    @Test
    fun upToDateChipsNeedNoUpdateAndAMissingImageFails() {
        // The cloud's main 1.0 equals the lock's 1.0, so nothing is newer.
        seed("locks/lock-7/firmware", """{"updateInfo":[{"chip":"main","githash":"a","version":"1.0"}]}""")
        assertEquals(CheckAndInstallFirmwareUpdates.Result.NoUpdateNeeded, runUpdate(mapOf("main" to "1.0")).result)

        // The events list is a field and still holds the first run's events.
        events.clear()
        // The lock's 0.9 is older than 1.0, but no image was seeded for main 1.0. The run fails
        // after a single done event and installs nothing.
        assertEquals(CheckAndInstallFirmwareUpdates.Result.Failed, runUpdate(mapOf("main" to "0.9")).result)
        assertEquals(listOf(true), events.map { it.progressEvent.isDone })
        assertEquals(emptyList<String>(), installed)
    }
}
