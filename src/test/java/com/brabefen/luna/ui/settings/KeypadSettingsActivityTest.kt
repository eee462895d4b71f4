/*
 * Opens the fingerprint keypad's settings the way the keypad settings entry does, then walks
 * through its Compose reset flow. openPandoraSettings registers a lock and keypad in the test
 * cloud, stores app features and the keypad's capabilities, and follows the intent the routing
 * activity starts. Nodes are searched across the activity window and any showing dialog.
 * runUntilShown advances the main looper in 16 ms frames until a text appears. click taps the
 * nearest clickable ancestor of the last node with a given text.
 */
package com.brabefen.luna.ui.settings

import android.app.Activity
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.database.devices.KeypadCapabilitiesEntity
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.model.intermediary.IntermediaryDatabase
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.keypad.pandora.PandoraSettingsActivity
import com.brabefen.luna.utils.LunaIntents
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.raizlabs.android.dbflow.config.FlowManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The keypad settings, opened as the lock's settings open them before the lock is reset. */
@RunWith(RobolectricTestRunner::class)
class KeypadSettingsActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    /**
     * Sends json with the given method and parses the response body as one JSON object; a body
     * that is not an object throws.
     */
    private fun send(method: String, path: String, json: String): JsonObject = OkHttpClient().newCall(
        Request.Builder().url(cloud.baseUrl() + path).method(method, json.toRequestBody("application/json".toMediaType())).build()
    ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }

    /**
     * Reads what the cloud holds at path as a JSON object.
     */
    private fun get(path: String): JsonObject = JsonParser.parseString(cloud.get(path)).asJsonObject

    /** Every screen node: the activity's and the open dialog's. */
    private fun allNodes(activity: Activity): List<SemanticsNode> =
        nodes(activity.window.decorView) + (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            ?.let { nodes(it) } ?: emptyList())

    /**
     * Every text of every node, each node's list flattened; nodes without Text add nothing.
     */
    private fun texts(activity: Activity): List<String> = allNodes(activity)
        .flatMap { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }

    private fun runUntilShown(activity: Activity, text: String) {
        // At most 600 rounds, each 16 ms of looper time plus a 5 ms sleep: about 9.6 s of looper
        // time and 3 s of real time before it fails.
        repeat(600) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            // Matches by contains, so a longer text, such as a message holding the reset code,
            // still counts.
            if (texts(activity).any { it.contains(text) }) return
            Thread.sleep(5)
        }
        throw AssertionError("\"$text\" never showed: ${texts(activity)}")
    }

    /** Taps the last node showing [text] in any case (a dialog's, whose buttons are capitals, over the page's). */
    private fun click(activity: Activity, text: String) {
        // last throws NoSuchElementException when no node shows the text.
        var node: SemanticsNode? = allNodes(activity).last { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text.equals(text, ignoreCase = true) }
        }
        // Climbs from the text node to the first ancestor with a click action, since the text node
        // itself may not carry one.
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        // Fails with a NullPointerException when no ancestor is clickable.
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The fingerprint keypad KP-P1 on lock L1, its settings opened as the lock's settings open them; the keypad's id. */
    private fun openPandoraSettings(): Pair<Activity, String> {
        app.initToLevel(1)
        send("POST", "locks", """{"LockID":"L1","LockName":"Front door","HouseID":"H1"}""")
        // The keypad id comes from the cloud's response and is used in every later keypad path.
        val keypadId = send("POST", "keypads", """{"serialNumber":"KP-P1","lockID":"L1"}""")["keypadID"].asString
        send("PUT", "keypads/$keypadId/settings", """{"enableKeypad":true}""")
        AppFeaturesModel.create(JsonParser.parseString("""{"pandoraSettingEnabled":true}""").asJsonObject)
        val written = CountDownLatch(1)
        // Waits up to 5 seconds for an empty async transaction on IntermediaryDatabase to run, and
        // fails the test otherwise.
        FlowManager.getDatabase(IntermediaryDatabase::class.java).beginTransactionAsync { written.countDown() }.execute()
        assertTrue(written.await(5, TimeUnit.SECONDS))
        // Main-thread queries are allowed because the save runs on the test thread; the database
        // is closed right after.
        val database = Room.databaseBuilder(app, LunaDatabase::class.java, LunaDatabase.NAME).allowMainThreadQueries().build()
        database.keypadCapabilitiesDao().saveCapabilities(KeypadCapabilitiesEntity("KP-P1", "1", true))
        database.close()

        val router = Robolectric.buildActivity(
            KeypadSettingsActivity::class.java, LunaIntents.getKeypadSettingsIntent(app, "KP-P1", "L1", "1")
        ).setup().get()
        val next = shadowOf(router).nextStartedActivity
        // The router must start the fingerprint keypad screen for this keypad.
        assertEquals(PandoraSettingsActivity::class.java.name, next.component!!.className)

        val activity = Robolectric.buildActivity(PandoraSettingsActivity::class.java, next).setup().get()
        // The screen counts as ready once the serial KP-P1 shows.
        runUntilShown(activity, "KP-P1")
        return activity to keypadId
    }

    @Test
    fun aFingerprintKeypadIsResetWithItsCodeAndTakenOffItsLock() {
        val (activity, keypadId) = openPandoraSettings()
        // The reset row opens a description and then an alert, each confirmed with OK.
        click(activity, app.getString(R.string.settings_pandora_keypad_reset))
        runUntilShown(activity, app.getString(R.string.pandora_reset_description))
        click(activity, app.getString(R.string.ok))
        runUntilShown(activity, app.getString(R.string.pandora_reset_alert_title))
        click(activity, app.getString(R.string.ok))

        // The code the cloud holds for this keypad must show inside the formatted reset-code text.
        val code = get("keypads/$keypadId/resetcode")["resetCode"].asString
        runUntilShown(activity, app.getString(R.string.pandora_1_2_reset_x_reset_code, code))
        click(activity, app.getString(R.string.done))
        runUntilShown(activity, app.getString(R.string.pandora_reset_success_message))
        // After Done, the cloud's lock must no longer have a keypad.
        assertFalse(get("locks/L1").has("keypad"))
        activity.finish()
    }

    /** A reset that finds no keypad on the lock shows its error, whose Cancel goes back to the keypad's settings. */
    @Test
    fun theResetErrorsCancelGoesBackToTheSettings() {
        val (activity, keypadId) = openPandoraSettings()
        val reset = app.getString(R.string.settings_pandora_keypad_reset)
        click(activity, reset)
        runUntilShown(activity, app.getString(R.string.pandora_reset_description))
        click(activity, app.getString(R.string.ok))
        runUntilShown(activity, app.getString(R.string.pandora_reset_alert_title))
        // Deleted before the alert's OK, so the reset finds no keypad and shows the no-connection
        // error.
        send("DELETE", "keypads/$keypadId", "{}")
        click(activity, app.getString(R.string.ok))
        val error = app.getString(R.string.pandora_reset_error_no_keypad_connection)
        runUntilShown(activity, error)
        click(activity, app.getString(R.string.cancel))
        // Cancel returns to the settings: the reset row shows again and the error text is gone.
        runUntilShown(activity, reset)
        assertFalse(texts(activity).any { it.contains(error) })
        activity.finish()
    }
}
