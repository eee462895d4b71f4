package com.brabefen.luna.ui.settings.scheduledLockUnLock.unlockAtATime

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.BridgeData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel.BaseScheduledActionViewModel.BaseScheduledActionUIState
import com.brabefen.luna.waitUntil
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.raizlabs.android.dbflow.structure.BaseModel
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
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
    private val saved = mutableListOf<BaseModel>()

    @After
    fun tearDown() {
        saved.forEach { it.delete() }
    }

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

    /** A lock with a bridge whose cloud keeps an unlock at 21:30 on Mondays and Fridays. */
    private fun open(lockId: String): UnlockAtATimeFragment {
        app.initToLevel(2)
        call("POST", "locks", """{"LockID":"$lockId","HouseID":"house-u","SerialNumber":"S-$lockId",
            "Bridge":{"_id":"bridge-$lockId","mfgBridgeID":"B-$lockId"}}""")
        saved += LockData(Lock(lockId).apply { name = "Front"; serial = "S-$lockId"; setHouseID("house-u") }).also { it.save() }
        saved += BridgeData(Bridge("bridge-$lockId", "B-$lockId").apply { lockIds = listOf(lockId) }).also { it.save() }
        val id = JsonParser.parseString(call("POST", "locks/$lockId/scheduledactions",
            """{"action":"UNLOCK_AT_A_TIME","data":{"time":1290,"recurrence":["MO","FR"]}}""")).asJsonObject["_id"].asString
        call("PUT", "scheduledactions/$id", "{}")

        val activity = Robolectric.buildActivity(UnlockAtTimeActivity::class.java, UnlockAtTimeActivity.createIntent(app, lockId))
            .setup().get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
        val fragment = host.childFragmentManager.primaryNavigationFragment as UnlockAtATimeFragment
        waitUntil { fragment.viewModel.uiState.value is BaseScheduledActionUIState.ActiveScheduleState }
        return fragment
    }

    private fun schedules(lockId: String): JsonArray = JsonParser.parseString(call("GET", "locks/$lockId/scheduledactions")).asJsonArray

    @Test
    fun theSavedScheduleIsShownAndAChangedDayIsSavedAndConfirmed() {
        val fragment = open("L-uat1")
        val view = fragment.requireView()
        assertTrue(view.findViewById<SwitchCompat>(R.id.unlock_at_a_time_switch).isChecked)
        assertTrue(view.findViewById<TextView>(R.id.mo_day_picker).isSelected)
        assertTrue(!view.findViewById<TextView>(R.id.tu_day_picker).isSelected)

        view.findViewById<TextView>(R.id.tu_day_picker).performClick()
        view.findViewById<Button>(R.id.unlock_at_a_time_save).performClick()
        waitUntil { fragment.requireActivity().isFinishing }

        assertTrue(fragment.requireActivity().isFinishing)
        val kept = schedules("L-uat1").single().asJsonObject
        assertEquals("confirmed", kept["state"].asString)
        assertEquals(1290, kept["data"].asJsonObject["time"].asInt)
        assertEquals(listOf("MO", "TU", "FR"), kept["data"].asJsonObject["recurrence"].asJsonArray.map { it.asString })
    }

    @Test
    fun turningTheScheduleOffDeletesIt() {
        val fragment = open("L-uat2")
        val view = fragment.requireView()

        view.findViewById<SwitchCompat>(R.id.unlock_at_a_time_switch).performClick()
        view.findViewById<Button>(R.id.unlock_at_a_time_save).performClick()
        waitUntil { fragment.requireActivity().isFinishing }

        assertTrue(fragment.requireActivity().isFinishing)
        assertEquals(0, schedules("L-uat2").size())
    }
}
