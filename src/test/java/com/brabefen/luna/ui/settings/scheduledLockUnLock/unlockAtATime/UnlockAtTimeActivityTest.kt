/*
 * Exercises the unlock-at-a-time screen against schedules kept by the cloud rule. open registers a
 * bridge for the lock, syncs the user's locks and creates a schedule through the cloud's REST
 * paths. It then builds the activity, finds the fragment inside its navigation host and waits
 * until the view model reports an active schedule. Each test clicks views, waits for the activity
 * to finish and reads the cloud's schedules back to see what the save left there.
 */
package com.brabefen.luna.ui.settings.scheduledLockUnLock.unlockAtATime

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.database.syncLocksFromCloud
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel.BaseScheduledActionViewModel.BaseScheduledActionUIState
import com.brabefen.luna.waitUntil
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The lock's unlock-at-a-time schedule, kept by the cloud: loaded, changed and saved, or turned off. */
@RunWith(RobolectricTestRunner::class)
class UnlockAtTimeActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    /**
     * Sends a raw HTTP request to the cloud rule and returns the response body as text. A JSON
     * body is written only when json is given. Reading inputStream throws on an error status, so a
     * failed call ends the test.
     */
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

    /**
     * The user's lock [lockId], on a bridge whose cloud keeps an unlock at 21:30 on Mondays and Fridays, and a lock on
     * none, synced by the app.
     */
    private fun open(lockId: String): UnlockAtATimeFragment {
        // Each lock under test gets its own bridge, named B- plus the lock id.
        cloud.post("bridges", """{"mfgBridgeID":"B-$lockId","lockID":"$lockId","model":"CORONADO"}""")
        // The second lock, L-uat0, has no bridge, so the synced list holds another lock beside the
        // one under test.
        syncLocksFromCloud(cloud, "uat@example.com", """{"LockID":"$lockId","LockName":"Front","SerialNumber":"S-$lockId"}""",
            """{"LockID":"L-uat0","LockName":"Back","SerialNumber":"S-uat0"}""")
        // time counts minutes: 21 × 60 + 30 = 1290, which is 21:30. The _id in the response names
        // the schedule for the PUT that follows.
        val id = JsonParser.parseString(call("POST", "locks/$lockId/scheduledactions",
            """{"action":"UNLOCK_AT_A_TIME","data":{"time":1290,"recurrence":["MO","FR"]}}""")).asJsonObject["_id"].asString
        call("PUT", "scheduledactions/$id", "{}")

        val activity = Robolectric.buildActivity(UnlockAtTimeActivity::class.java, UnlockAtTimeActivity.createIntent(app, lockId))
            .setup().get()
        // The navigation host's child manager holds the fragment currently shown, as its primary
        // navigation fragment.
        val host = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
        val fragment = host.childFragmentManager.primaryNavigationFragment as UnlockAtATimeFragment
        // Returns only once the loaded schedule is active, so the switch and day pickers already
        // reflect it.
        waitUntil { fragment.viewModel.uiState.value is BaseScheduledActionUIState.ActiveScheduleState }
        return fragment
    }

    private fun schedules(lockId: String): JsonArray = JsonParser.parseString(call("GET", "locks/$lockId/scheduledactions")).asJsonArray

    @Test
    fun theSavedScheduleIsShownAndAChangedDayIsSavedAndConfirmed() {
        val fragment = open("L-uat1")
        val view = fragment.requireView()
        assertTrue(view.findViewById<SwitchCompat>(R.id.unlock_at_a_time_switch).isChecked)
        // Monday is selected and Tuesday is not, matching the recurrence MO and FR.
        assertTrue(view.findViewById<TextView>(R.id.mo_day_picker).isSelected)
        assertTrue(!view.findViewById<TextView>(R.id.tu_day_picker).isSelected)

        // Selecting Tuesday adds TU. The cloud then holds the days in week order, MO, TU, FR, as
        // checked below.
        view.findViewById<TextView>(R.id.tu_day_picker).performClick()
        view.findViewById<Button>(R.id.unlock_at_a_time_save).performClick()
        // The screen finishes after a save, so finishing is the sign that the save is done.
        waitUntil { fragment.requireActivity().isFinishing }

        assertTrue(fragment.requireActivity().isFinishing)
        // single() fails if the save created a second schedule instead of updating the one made in
        // open.
        val kept = schedules("L-uat1").single().asJsonObject
        assertEquals("confirmed", kept["state"].asString)
        assertEquals(1290, kept["data"].asJsonObject["time"].asInt)
        assertEquals(listOf("MO", "TU", "FR"), kept["data"].asJsonObject["recurrence"].asJsonArray.map { it.asString })
    }

    @Test
    fun turningTheScheduleOffDeletesIt() {
        val fragment = open("L-uat2")
        val view = fragment.requireView()

        // Turning the switch off and saving leaves the cloud with no schedule for the lock.
        view.findViewById<SwitchCompat>(R.id.unlock_at_a_time_switch).performClick()
        view.findViewById<Button>(R.id.unlock_at_a_time_save).performClick()
        waitUntil { fragment.requireActivity().isFinishing }

        assertTrue(fragment.requireActivity().isFinishing)
        assertEquals(0, schedules("L-uat2").size())
    }
}
