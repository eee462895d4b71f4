/*
 * Robolectric tests of the lock firmware screen, run against the local cloud server that
 * CloudApiRule serves. One test opens the screen for a lock id that nothing has synced and waits
 * for the view model's firmware state to settle. The other test syncs two locks and gives the
 * bridged lock's remote device a firmware record. It then clicks the check and update buttons in
 * turn and reads the record back from the server to confirm that the update reached it.
 */
package com.brabefen.luna.ui.ota

import androidx.lifecycle.ViewModelProvider
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.database.syncLocksFromCloud
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import com.brabefen.luna.waitFramesUntil
import com.brabefen.luna.ui.ota.modal.LockFirmwareUpdateCommonUiState
import com.brabefen.luna.Luna
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The firmware screen, opened from the lock screen or settings for one lock: it checks the lock's firmware first, and updates a lock on a bridge through its remote device. */
@RunWith(RobolectricTestRunner::class)
class LockFirmwareUpdateViewModelTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun aLockTheAppDoesNotKnowHasNoFirmwareToShow() {
        // initToLevel(1) runs before the activity is built, so the screen starts with the app
        // already set up to that level.
        Luna.getApp().initToLevel(1)
        val intent = LockFirmwareUpdateActivity.createIntent(RuntimeEnvironment.getApplication(), "no-such-lock", 0)
        val activity = Robolectric.buildActivity(LockFirmwareUpdateActivity::class.java, intent).setup().get()
        val viewModel = ViewModelProvider(activity)[LockFirmwareUpdateViewModel::class.java]

        // Polls with waitUntil(200, 10) until the state leaves Loading; for an unknown id, the
        // next assertion pins that the state ends in ServerError.
        waitUntil(200, 10) { viewModel.firmwareInfoState.value != LockFirmwareUpdateCommonUiState.Loading }
        assertEquals(LockFirmwareUpdateCommonUiState.ServerError, viewModel.firmwareInfoState.value)
    }

    @Test
    fun theUpdateOfALockOnABridgeRunsToItsResult() {
        // Only lock-fw1 carries a remoteDevice, of type bridge, so its update goes through that
        // device; lock-fw2 has no remote device.
        syncLocksFromCloud(
            server, "fay@example.com",
            """{"LockID":"lock-fw1","LockName":"Front","remoteDevice":{"id":"br-1","type":"bridge","serialNumber":"B1","currentStatus":"online"}}""",
            """{"LockID":"lock-fw2","LockName":"Back"}""",
        )
        // The first chip, LOCK_PRIMARY, has nextVersion 1.1, so there is an update to run; the
        // WIFI chip has no nextVersion.
        server.put(
            "locks/lock-fw1/remotedevice/firmware",
            """{"firmwareUpdates":[{"chip":"LOCK_PRIMARY","currentVersion":"1.0","nextVersion":"1.1"},{"chip":"WIFI","currentVersion":"2.0"}]}""",
        )
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(
            LockFirmwareUpdateActivity::class.java, LockFirmwareUpdateActivity.createIntent(app, "lock-fw1", 0),
        ).setup().get()

        // The update button only shows after the check has run, so each label is awaited before it
        // is clicked, in this order.
        for (step in listOf(R.string.general_ota_check_for_update, R.string.button_update)) {
            waitFramesUntil { app.getString(step) in texts(activity) }
            click(activity, app.getString(step))
        }
        waitFramesUntil { app.getString(R.string.dfu_fwu_firmware_up_to_date_title) in texts(activity) }
        // The message carries every visible text, so a failure shows what the screen held instead.
        assertTrue(texts(activity).toString(), app.getString(R.string.dfu_fwu_firmware_up_to_date_title) in texts(activity))
        // Index 0 is the LOCK_PRIMARY entry put above; its currentVersion must now read 1.1, which
        // shows that the server record changed and not just the screen.
        val chip = JsonParser.parseString(server.get("locks/lock-fw1/remotedevice/firmware")).asJsonObject
            .getAsJsonArray("firmwareUpdates")[0].asJsonObject
        assertEquals("1.1", chip["currentVersion"].asString)
    }
}
