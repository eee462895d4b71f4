package com.brabefen.luna.ui.settings.vacationMode

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.database.syncLocksFromCloud
import com.brabefen.luna.model.Lock
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.vacationMode.VacationModeViewModel.VacationModeViewState
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** A lock's vacation mode, kept by its bridge in the cloud: shown, turned on, or a lock without a bridge sent to Wi-Fi setup. */
@RunWith(RobolectricTestRunner::class)
class VacationModeSettingsActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    private fun call(method: String, path: String, json: String? = null): String {
        val http = URL(cloud.baseUrl() + path).openConnection() as HttpURLConnection
        http.requestMethod = method
        if (json != null) {
            http.doOutput = true
            http.setRequestProperty("Content-Type", "application/json")
            http.outputStream.use { it.write(json.toByteArray()) }
        }
        return http.inputStream.use { it.readBytes().decodeToString() }
    }

    /** The user's two locks in the cloud, L-vm1 on a bridge and L-vm2 on none, synced by the app; [lockId]'s vacation mode opened. */
    private fun open(lockId: String): VacationModeSettingsActivity {
        cloud.post("bridges", """{"mfgBridgeID":"B-vm1","lockID":"L-vm1","model":"CORONADO"}""")
        syncLocksFromCloud(cloud, "vm@example.com", """{"LockID":"L-vm1","LockName":"Front","SerialNumber":"S-vm1"}""",
            """{"LockID":"L-vm2","LockName":"Back","SerialNumber":"S-vm2"}""")
        return Robolectric.buildActivity(VacationModeSettingsActivity::class.java,
            VacationModeSettingsActivity.createIntent(app, Lock(lockId))).setup().get()
    }

    /**
     * Draws frames until [condition] holds, then a few more so the screen shows the state it waited for: a
     * progress spinner left on the screen would keep drawing into later tests.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (condition()) {
                repeat(10) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
                return
            }
            Thread.sleep(20)
        }
    }

    private fun enabled(state: VacationModeViewState) = (state as? VacationModeViewState.Success)?.isVacationModeEnabled()

    @Test
    fun theModeIsReadOffAndTheSwitchTurnsItOnInTheCloud() {
        val activity = open("L-vm1")
        waitUntil { enabled(activity.viewModel.viewState.value) != null }
        assertEquals(false, enabled(activity.viewModel.viewState.value))

        val switch = nodes(activity.window.decorView).first { SemanticsProperties.ToggleableState in it.config }
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        waitUntil { enabled(activity.viewModel.viewState.value) == true }

        assertEquals(true, enabled(activity.viewModel.viewState.value))
        assertTrue(JsonParser.parseString(call("GET", "locks/L-vm1/vacationmode")).asJsonObject["enabled"].asBoolean)
    }

    @Test
    fun aLockWithoutABridgeAsksToSetUpWifi() {
        val activity = open("L-vm2")
        waitUntil { activity.viewModel.viewState.value == VacationModeViewState.NoRemoteConnectError }

        assertEquals(VacationModeViewState.NoRemoteConnectError, activity.viewModel.viewState.value)
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
        assertFalse(activity.isFinishing)
    }
}
