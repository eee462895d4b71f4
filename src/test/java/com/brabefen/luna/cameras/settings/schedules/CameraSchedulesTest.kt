/*
 * Robolectric test that turns on the camera schedules feature, stores camera D8 of house H8, opens
 * its settings activity and walks the schedule screens by tapping labels with clickWhenShown.
 * Results are checked on screen and by reading the house's scheduled actions back from the cloud
 * rule over HTTP. setFeatures writes the feature flags and then waits on a transaction queued
 * after them. cleanUp resets the flags to an empty object and removes D8, so each test starts from
 * the same state.
 */
package com.brabefen.luna.cameras.settings.schedules

import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.cameras.settings.CameraSettingsActivity
import com.brabefen.luna.cameras.settings.dto.EagleSettingsDto
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.dto.DoorbellDto
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.model.intermediary.DoorbellData
import com.brabefen.luna.model.intermediary.DoorbellData_Table
import com.brabefen.luna.model.intermediary.IntermediaryDatabase
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.raizlabs.android.dbflow.config.FlowManager
import com.raizlabs.android.dbflow.sql.language.Delete
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A camera schedule made from the camera settings' schedules row is kept by the cloud and listed. */
@RunWith(RobolectricTestRunner::class)
class CameraSchedulesTest {

    /**
     * Its baseUrl() serves the house's scheduled actions, and post() seeds one before a test opens
     * the screen.
     */
    @get:Rule
    val cloud = CloudApiRule()

    /**
     * Set by openCameraSettings and finished in cleanUp.
     */
    private var activity: CameraSettingsActivity? = null
    private val context get() = ApplicationProvider.getApplicationContext<Luna>()

    private fun setFeatures(json: String) {
        AppFeaturesModel.create(JsonParser.parseString(json).asJsonObject)
        // The latch is counted down by an async transaction queued after the features are created;
        // waiting on it for up to 5 s gives the write time to finish, and the assertion fails the
        // test if it does not.
        val written = CountDownLatch(1)
        FlowManager.getDatabase(IntermediaryDatabase::class.java).beginTransactionAsync { written.countDown() }.execute()
        assertTrue(written.await(5, TimeUnit.SECONDS))
    }

    @After
    fun cleanUp() {
        activity?.finish()
        Delete().from(DoorbellData::class.java).where(DoorbellData_Table.doorbellID.eq("D8")).executeUpdateDelete()
        // An empty object leaves the schedules flag unset for any later test.
        setFeatures("{}")
    }

    private fun screen(): List<SemanticsNode> {
        val windows = WindowManagerGlobal.getInstance()
        // Window roots come first and the showing dialog after them, so dialog nodes are last in
        // the list.
        return windows.viewRootNames.flatMap { name -> nodes(windows.getRootView(name)) } +
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { nodes(it) }.orEmpty()
    }

    private fun texts(): List<String> =
        screen().flatMap { it.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { text -> text.text } }

    /** Runs the main looper a frame at a time (never until idle, as a spinner would keep it busy) until [text] shows, and clicks it. */
    private fun clickWhenShown(text: String) {
        repeat(2_000) {
            // Matching ignores case, so an uppercased button label still matches its resource
            // string.
            if (texts().any { it.equals(text, ignoreCase = true) }) {
                var node: SemanticsNode? = screen().last { n ->
                    n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text.equals(text, ignoreCase = true) }
                }
                // Walks up to the nearest node with OnClick; if none has one, node ends as null
                // and !! throws.
                while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
                node!!.config[SemanticsActions.OnClick].action!!.invoke()
                return
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
        }
        // After 2,000 steps, about 32 s of looper time, without the text, the test fails and lists
        // what was shown.
        throw AssertionError("no \"$text\" in ${texts()}")
    }

    /**
     * A GET of H8's scheduled actions parsed as a JSON array; the status is not checked, so an
     * error body that is not an array throws.
     */
    private fun houseSchedules() = OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "houses/H8/scheduledactions").build())
        .execute().use { JsonParser.parseString(it.body!!.string()).asJsonArray }

    private fun openCameraSettings() {
        Luna.getApp().initToLevel(1)
        // The feature flag is set before the activity is built, so it is in place when the screen
        // first reads it.
        setFeatures("""{"enableCameraSchedules":true}""")
        val settings = JsonParser.parseString(EagleSettingsDto.VALID_DUMMY_DATA).asJsonObject
        val camera = Doorbell(DoorbellDto("x8PORCH", "D8", null, settings = settings, name = "Porch", houseID = "H8"))
        DoorbellData(camera, settings).save()
        val intent = CameraSettingsActivity.createIntent(context, camera)
        activity = Robolectric.buildActivity(CameraSettingsActivity::class.java, intent).setup().get()
    }

    @Test
    fun aScheduleMadeFromTheSchedulesRowIsSavedAndListed() {
        openCameraSettings()

        clickWhenShown(context.getString(R.string.aof_HrZ3Ea))
        clickWhenShown(context.getString(R.string.button_add_schedule))
        // The camera the settings are open for is chosen already; the action stays "enable camera".
        clickWhenShown(context.getString(R.string.continue_button))
        clickWhenShown(context.getString(R.string.button_label_next_caps))
        clickWhenShown(context.getString(R.string.save_button))
        clickWhenShown(context.getString(R.string.yes_button_text))
        // Back on the list (its add button shows again), the saved schedule is listed under the name it was given.
        val name = context.getString(R.string.Camera_Enable_Camera) + " - Porch"
        val addButton = context.getString(R.string.button_add_schedule)
        fun listed() = texts().let { shown -> name in shown && shown.any { it.equals(addButton, ignoreCase = true) } }
        // Up to 2,000 steps until both the name and the add button show.
        for (i in 0 until 2_000) {
            if (listed()) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
        }

        assertTrue("no \"$name\" listed in ${texts()}", listed())
        // single() fails unless the cloud holds exactly one schedule for H8.
        val saved = houseSchedules().single().asJsonObject
        assertEquals(name, saved.get("name").asString)
        val plan = saved.getAsJsonObject("plan")
        // The plan runs from 8:00 to 18:00, given as seconds since midnight (28800 and 64800), on
        // weekdays only, acting on D8.
        assertEquals(8 * 3600, plan.get("startTime").asInt)
        assertEquals(18 * 3600, plan.get("stopTime").asInt)
        assertEquals(listOf("MO", "TU", "WE", "TH", "FR"), plan.getAsJsonArray("recurrence").map { it.asString })
        assertEquals(listOf("D8"), (plan.get("startAction") as JsonObject).getAsJsonArray("doorbellIDs").map { it.asString })
    }

    @Test
    fun aScheduleOpenedForEditingCanBeDeleted() {
        // Builds the camera-enabled command JSON for D8 with the given state; the seeded plan
        // starts with false and stops with true.
        val action = { on: Boolean -> """{"type":"COMMAND_DOORBELL_CAMERA_ENABLED_MODE","doorbellIDs":["D8"],"state":$on}""" }
        cloud.post("houses/H8/scheduledactions", """{"houseID":"H8","name":"Porch on","plan":{"type":"SCHEDULED_ACTION_V2_PLAN_RECURRING_RANGE",
            "startTime":28800,"stopTime":64800,"recurrence":["MO"],"startAction":${action(false)},"stopAction":${action(true)}}}""")
        openCameraSettings()

        clickWhenShown(context.getString(R.string.aof_HrZ3Ea))
        clickWhenShown("Porch on")
        clickWhenShown(context.getString(R.string.delete))
        // The same word confirms in the dialog, so the dialog is let open first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        clickWhenShown(context.getString(R.string.delete))
        // Polls the cloud each step until the house has no schedules left.
        for (i in 0 until 2_000) {
            if (houseSchedules().isEmpty) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
        }

        assertTrue("still kept: ${houseSchedules()}", houseSchedules().isEmpty)
    }
}
