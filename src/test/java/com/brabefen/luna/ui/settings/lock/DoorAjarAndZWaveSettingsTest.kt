/*
 * Syncs two locks from the cloud into the app, lock-da1 with a door-open timeout of 90 and Z-Wave
 * on and lock-da2 with neither field, then opens the door-ajar and Z-Wave screens for each and
 * compares their text with the app's formatted strings. The door-ajar test also picks a new time
 * from the dialog and waits until both the cloud and the screen show 120.
 */
package com.brabefen.luna.ui.settings.lock

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.database.syncLocksFromCloud
import com.brabefen.luna.model.Lock
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The lock settings' door-ajar and Z-Wave pages show what the cloud set for each synced lock. */
@RunWith(RobolectricTestRunner::class)
class DoorAjarAndZWaveSettingsTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    /**
     * lock-da2 has no doorStateOpenTimeout or zWaveEnabled, so its screens show the off texts.
     */
    private fun sync() = syncLocksFromCloud(
        cloud, "zoe@example.com",
        """{"LockID":"lock-da1","LockName":"Front","doorStateOpenTimeout":90,"zWaveEnabled":true}""",
        """{"LockID":"lock-da2","LockName":"Back"}""",
    )

    @Test
    fun doorAjarShowsEachLocksTimeAndSavesANewChoice() {
        sync()
        // Lock(lockId) carries only the id; what each screen shows comes from the synced data.
        fun open(lockId: String) = Robolectric.buildActivity(
            DoorAjarNotificationsActivity::class.java, DoorAjarNotificationsActivity.createIntent(app, Lock(lockId)),
        ).setup().get()
        val off = open("lock-da2").findViewById<TextView>(R.id.door_ajar_notifications_text)
        assertEquals(app.getString(R.string.door_ajar_notifications_off), off.text.toString())
        val text = open("lock-da1").findViewById<TextView>(R.id.door_ajar_notifications_text)
        assertEquals(app.getString(R.string.door_ajar_notifications_after, 90), text.text.toString())

        // The tap opens an AlertDialog; choosing list position 1 is expected to store 120 seconds.
        text.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // Reads the cloud again on every call, so the wait sees the saved value.
        val stored = { JsonParser.parseString(cloud.get("locks/lock-da1")).asJsonObject["doorStateOpenTimeout"].asInt }
        // Waits for both the cloud and the text; the asserts after it fail the test if the wait
        // gave up.
        waitUntil { stored() == 120 && text.text.toString() == app.getString(R.string.door_ajar_notifications_after, 120) }
        assertEquals(120, stored())
        assertEquals(app.getString(R.string.door_ajar_notifications_after, 120), text.text.toString())
    }

    @Test
    fun zWaveShowsOnOrOffPerLock() {
        sync()
        fun shown(lockId: String) = Robolectric.buildActivity(
            ZWaveSettingsActivity::class.java, ZWaveSettingsActivity.createIntent(app, Lock(lockId)),
        ).setup().get().findViewById<TextView>(R.id.zwave_settings_text).text.toString()
        assertEquals(app.getString(R.string.notify_user_has_zwave_enabled_description, "Front"), shown("lock-da1"))
        assertEquals(app.getString(R.string.enable_zwave_in_mrtc_settings), shown("lock-da2"))
    }
}
