/*
 * Opens MercurySettingsActivity under Robolectric for lock L1 against the cloud the rule serves,
 * and checks the screen by walking its Compose semantics tree. Every test first seeds the cloud
 * over HTTP through lock(), so L1 and any keypad exist before start() builds the screen. The
 * screen's content arrives after setup, so tests wait with runUntil or waitFramesUntil before
 * reading it. Dialogs sit in windows of their own, outside the activity's decorView, so
 * windowTexts() and clickInWindows() search every root view that WindowManagerGlobal holds.
 */
package com.brabefen.luna.ui.settings.keypad

import android.app.Activity
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.nodes
import com.brabefen.luna.click
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.waitFramesUntil
import com.brabefen.luna.waitUntil
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The keypad's settings, opened as the house's device row opens them for a lock's keypad. */
@RunWith(RobolectricTestRunner::class)
class MercurySettingsActivityTest {

    /**
     * JUnit makes a new test instance, and with it a new rule, for each test; send() and get()
     * both go to this rule's cloud.
     */
    @get:Rule
    val cloud = CloudApiRule()

    @Before
    fun setUp() {
        Luna.getApp().initToLevel(1)
    }

    /**
     * Sends JSON with the given method and parses the reply body as a JSON object, closing the
     * response through use. A reply with no body fails on the !!, and one that is not a JSON
     * object fails in asJsonObject.
     */
    private fun send(method: String, path: String, json: String): JsonObject = OkHttpClient().newCall(
        Request.Builder().url(cloud.baseUrl() + path).method(method, json.toRequestBody("application/json".toMediaType())).build()
    ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }

    private fun get(path: String): JsonObject = JsonParser.parseString(cloud.get(path)).asJsonObject

    /** Lock L1 on the cloud, with a keypad whose settings are [settings] when given; the keypad's id. */
    private fun lock(keypad: Boolean, settings: String? = null): String? {
        send("POST", "locks", """{"LockID":"L1","LockName":"Front door","HouseID":"H1"}""")
        if (!keypad) return null
        // The cloud picks the keypad's id and returns it as keypadID; the serial KP-M1 is what the
        // first test looks for on screen.
        val id = send("POST", "keypads", """{"serialNumber":"KP-M1","lockID":"L1"}""")["keypadID"].asString
        if (settings != null) send("PUT", "keypads/$id/settings", settings)
        return id
    }

    /**
     * setup() takes the activity through create, start and resume and returns it at once, so
     * callers still wait for the rows to appear.
     */
    private fun start(): Activity = Robolectric.buildActivity(
        MercurySettingsActivity::class.java,
        MercurySettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), "L1")
    ).setup().get()

    /**
     * Returns the first node whose test tag is exactly tag, or null when none has it; a node with
     * no tag counts as null rather than throwing.
     */
    private fun tagged(activity: Activity, tag: String): SemanticsNode? = nodes(activity.window.decorView)
        .firstOrNull { it.config.getOrElseNullable(SemanticsProperties.TestTag) { null } == tag }

    /**
     * True when any node carries a text exactly equal to text; a node with no Text property counts
     * as an empty list.
     */
    private fun shows(activity: Activity, text: String) = nodes(activity.window.decorView)
        .any { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text } }

    private fun runUntil(condition: () -> Boolean) {
        waitUntil(500, 10, done = condition)
        // waitUntil can give up with the condition still false, so it is checked once more and the
        // test fails with an AssertionError instead of going on.
        if (!condition()) throw AssertionError("never came about")
    }

    @Test
    fun theKeypadsSettingsShowWithItsSwitches() {
        lock(keypad = true, settings = """{"enableKeypad":true,"oneTouchLock":false,"powerSavingMode":false}""")
        val activity = start()
        // The one-touch switch appearing marks the settings as loaded; the serial and the enable
        // switch are checked only after that.
        runUntil { tagged(activity, "oneTouchLockSwitch") != null }
        assertTrue(shows(activity, "KP-M1"))
        assertTrue(tagged(activity, "enableKeypadSwitch") != null)
        activity.finish()
    }

    @Test
    fun aLockWithNoKeypadLeavesEachSettingToTryAgain() {
        lock(keypad = false)
        val activity = start()
        val retry = activity.getString(R.string.mercury_settings_retry)
        runUntil { shows(activity, retry) }
        assertTrue(tagged(activity, "oneTouchLockSwitch") == null)
    }

    /** The texts of every window (the page and a dialog over it). */
    private fun windowTexts(): List<String> {
        val windows = WindowManagerGlobal.getInstance()
        // Every root view, the page and any dialog over it, is walked, and all nodes' texts are
        // flattened into one list.
        return windows.viewRootNames.flatMap { nodes(windows.getRootView(it)) }
            .flatMap { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }
    }

    /** Taps the button showing [text] (in any case, as a dialog's button may show it) in the last window that shows it. */
    private fun clickInWindows(text: String) {
        val windows = WindowManagerGlobal.getInstance()
        // Keeps nodes whose text matches in any case, then walks up from each to the first node
        // with an OnClick action, since the text node itself is often not the clickable one. Nodes
        // with no clickable ancestor drop out; last() takes the match from the latest-listed root,
        // such as a dialog over the page, and throws NoSuchElementException when nothing matches.
        val node = windows.viewRootNames.flatMap { nodes(windows.getRootView(it)) }
            .filter { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text.equals(text, ignoreCase = true) } }
            .mapNotNull { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }.last()
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun theDisconnectRowTakesTheKeypadOffTheLockOnceItsResetCodeWasShown() {
        lock(keypad = true, settings = """{"enableKeypad":true,"oneTouchLock":false,"powerSavingMode":false}""")
        val activity = start()
        val disconnect = activity.getString(R.string.disconnect)
        runUntil { shows(activity, disconnect) }

        click(activity, disconnect)
        val button = activity.getString(R.string.dcu_disconnect_btn)
        waitFramesUntil { shows(activity, button) }
        // Tapping it brings up a dialog whose OK may show in capitals, so OK is matched ignoring
        // case.
        click(activity, button)
        val ok = activity.getString(R.string.ok)
        waitFramesUntil { windowTexts().any { it.equals(ok, ignoreCase = true) } }
        // While that dialog is up the keypad is still on the lock; it is gone from the cloud only
        // after OK is tapped and the screen finishes.
        assertTrue(get("locks/L1").has("keypad"))

        clickInWindows(ok)
        waitFramesUntil { activity.isFinishing }
        assertFalse(get("locks/L1").has("keypad"))
    }

    /** A setting the cloud cannot take shows the update error; its Retry sends the setting again, which fails again. */
    @Test
    fun theUpdateErrorsRetrySendsTheSettingAgain() {
        lock(keypad = true, settings = """{"enableKeypad":true,"oneTouchLock":false,"powerSavingMode":false}""")
        val activity = start()
        runUntil { tagged(activity, "enableKeypadSwitch") != null }
        // The cloud stops after the switch has loaded, so the toggle that follows cannot be saved.
        cloud.stop()
        tagged(activity, "enableKeypadSwitch")!!.config[SemanticsActions.OnClick].action!!.invoke()
        val title = activity.getString(R.string.mercury_update_settings_error_title)
        waitFramesUntil { title in windowTexts() }
        clickInWindows(activity.getString(R.string.common_retry))
        // Waiting first for the dialog to close means the title seen next comes from the second
        // failed send, not the first dialog still showing.
        waitFramesUntil(100) { title !in windowTexts() }
        waitFramesUntil { title in windowTexts() }
        assertTrue(title in windowTexts())
    }

    /** The keypad that cannot be read shows the Bluetooth error; its Try again reads the lock again, which fails again. */
    @Test
    fun theBluetoothErrorsTryAgainReadsTheKeypadAgain() {
        // With no keypad on L1 the read fails and the screen shows the Bluetooth error dialog.
        lock(keypad = false)
        val activity = start()
        val title = activity.getString(R.string.bluetooth_error)
        waitFramesUntil { title in windowTexts() }
        clickInWindows(activity.getString(R.string.try_again))
        // As in the update test, the dialog must go away before its title counts as shown again.
        waitFramesUntil(100) { title !in windowTexts() }
        waitFramesUntil { title in windowTexts() }
        assertTrue(title in windowTexts())
    }
}
