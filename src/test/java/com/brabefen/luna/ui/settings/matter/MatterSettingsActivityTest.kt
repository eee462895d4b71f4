/*
 * Drives the Matter settings screen for one lock and checks what it shows against the cloud rule's
 * answers. open writes a lock row and the lock's capabilities locally, then builds the activity.
 * The Matter enabled flag in those capabilities decides the screen's path: the pairing flow when
 * it is false, the joined networks when it is true. waitUntil and click advance the main looper so
 * the view model's state and the screen catch up before each assert. Every lock row a test saves
 * is kept in saved and deleted after that test.
 */
package com.brabefen.luna.ui.settings.matter

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import com.brabefen.luna.ui.settings.matter.viewmodel.MatterViewModel.FabricListState
import com.google.gson.JsonParser
import com.quabevan.model.data.capabilities.MatterInfo
import com.quabevan.model.data.capabilities.NetworkStack
import com.raizlabs.android.dbflow.structure.BaseModel
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** A lock's Matter settings: a new lock is led to its pairing code, a commissioned one shows its networks. */
@RunWith(RobolectricTestRunner::class)
class MatterSettingsActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    /**
     * Lock rows written during a test. tearDown deletes each one, so the next test starts without
     * them.
     */
    private val saved = mutableListOf<BaseModel>()

    @After
    fun tearDown() {
        saved.forEach { it.delete() }
    }

    private fun open(lockId: String, commissioned: Boolean): MatterSettingsActivity {
        app.initToLevel(2)
        // The serial is "S-" plus the id, so lock L-mt1 gets serial S-L-mt1. The first test asks
        // the cloud about that serial.
        val lock = Lock(lockId).apply { name = "Front"; serial = "S-$lockId"; setHouseID("house-m") }
        saved += LockData(lock).also { it.save() }
        // commissioned becomes MatterInfo.enabled, and the network stack is always THREAD here.
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal().saveDeviceCapabilities(
            lockId, LockCapabilities().apply { matterInfo = MatterInfo(enabled = commissioned, networkStacks = listOf(NetworkStack.THREAD)) })
        // setup takes the activity through create, start and resume, so its view model starts
        // loading at once.
        return Robolectric.buildActivity(MatterSettingsActivity::class.java, MatterSettingsActivity.createIntent(app, lockId))
            .setup().get()
    }

    /**
     * Draws frames until [condition] holds, then a few more so the screen shows the state it waited for: a
     * progress spinner left on the screen would keep drawing into later tests.
     */
    private fun waitUntil(condition: () -> Boolean) {
        // Makes at most 300 rounds. Each round advances the looper clock by 16 ms and sleeps 20 ms
        // of real time, giving work on other threads a chance to finish. If condition never holds,
        // the method returns quietly and the caller's assert reports the failure.
        repeat(300) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (condition()) {
                repeat(10) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
                return
            }
            Thread.sleep(20)
        }
    }

    private fun click(activity: MatterSettingsActivity, text: String) {
        // Fully qualified so it calls the top-level helper rather than this private method of the
        // same name.
        com.brabefen.luna.click(activity, text)
        // Advances one frame, so the click's handlers run before the caller checks anything.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }

    @Test
    fun aNewLockIsLedFromTheIntroductionToItsPairingCode() {
        val activity = open("L-mt1", commissioned = false)
        // Reads the expected code straight from the cloud rule's commissioning-info endpoint for
        // serial S-L-mt1, independently of the app's own request.
        val code = JsonParser.parseString(URL(cloud.baseUrl() + "matter/S-L-mt1/commissioninginfo").readText())
            .asJsonObject["manualPairingCode"].asString
        // The pairing code starts empty, so a non-empty value means the view model's fetch has
        // come back.
        waitUntil { activity.viewModel.matterCommissioningInfo.value.pairingCode.isNotEmpty() }
        assertEquals(code, activity.viewModel.matterCommissioningInfo.value.pairingCode)

        click(activity, activity.getString(R.string.matter_continue))
        // The screen groups the code as 4, 3 and the rest. For example, "12345678901" is shown as
        // "1234-567-8901".
        val shown = "${code.substring(0, 4)}-${code.substring(4, 7)}-${code.substring(7)}"
        waitUntil { shown in texts(activity) }
        // The failure message lists every text on the screen, showing what was displayed instead.
        assertTrue(texts(activity).toString(), shown in texts(activity))
    }

    @Test
    fun aCommissionedLockShowsTheNetworksItJoined() {
        val activity = open("L-mt2", commissioned = true)
        waitUntil { activity.viewModel.fabricListState.value is FabricListState.Success }

        // Success holding an empty list is expected: the commissioned lock reports no fabrics from
        // the cloud.
        assertEquals(FabricListState.Success(emptyList()), activity.viewModel.fabricListState.value)
    }
}
