/*
 * Drives the Compose page of RegistrationOnFinishActivity once a fingerprint exists on the cloud:
 * it waits until save is enabled, types a name, saves, presses done, then opens the activity that
 * was started and checks that it lists the name. The local database holds the lock, the house and
 * the fingerprint's user, and the current user is set to an owner of the lock. Compose nodes are
 * found by their semantics text and clicked by invoking their OnClick action directly. tearDown
 * finishes every launched activity and restores the user that was current before the test.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import com.google.gson.JsonObject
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** After a fingerprint is registered, the user names it, and the list of the user's fingerprints shows it by that name. */
@RunWith(RobolectricTestRunner::class)
class RegistrationOnFinishActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    /**
     * This is read when the test instance is built, before the test changes the current user, so
     * tearDown can put it back.
     */
    private val userBefore = User.currentUser()
    /**
     * Every activity that launch builds goes in here, so tearDown can finish it even when the test
     * fails partway.
     */
    private val opened = mutableListOf<Activity>()

    @After
    fun tearDown() {
        opened.forEach { it.finish() }
        // Idling the main looper lets the callbacks queued by finish run before the next test
        // starts.
        ShadowLooper.idleMainLooper()
        User.setCurrentUser(userBefore)
    }

    /** Loads a fingerprint of [userId] in slot 1 of [lockId] on the cloud, intent then commit, as a registration does. */
    private fun putFingerprint(lockId: String, userId: String) {
        // Sends two PUTs with the same body, one with INTENT and then one with COMMIT, and each
        // must answer 200 or the test stops here.
        for (intention in listOf("INTENT", "COMMIT")) {
            val connection = URL(cloud.baseUrl() + "locks/$lockId/users/$userId/credentials").openConnection() as HttpURLConnection
            connection.requestMethod = "PUT"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JsonObject().apply {
                addProperty("type", "FINGER"); addProperty("slot", 1)
                addProperty("command", "LOAD"); addProperty("intention", intention)
            }
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            assertEquals(200, connection.responseCode)
        }
    }

    private fun <T : Activity> launch(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().get().also { opened += it }

    /**
     * Tries up to 300 rounds. Each round advances the main looper 16 ms, checks the condition,
     * then sleeps 20 ms of real time so background work can move. Once the condition holds, ten
     * more 16 ms frames run so recomposition can settle. If the condition never holds, it returns
     * without failing, and the later asserts or !! catch that.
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

    /** The clickable node that shows [text], or null. */
    private fun clickable(activity: Activity, text: String): SemanticsNode? {
        // Finds the first node whose Text semantics contain an exact match. A node with no Text
        // property gives null, which orEmpty turns into an empty list.
        var node: SemanticsNode? = nodes(activity.window.decorView).firstOrNull { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
        }
        // Text is often drawn by a child of the clickable element, so the search climbs through
        // parents until it reaches one with OnClick, or returns null.
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        return node
    }

    private fun click(activity: Activity, text: String) {
        // Throws if no clickable node shows the text. After the click, one 16 ms frame runs so the
        // click's effects are processed.
        clickable(activity, text)!!.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }

    @Test
    fun theNewFingerprintIsNamedAndListedByItsName() {
        app.initToLevel(1)
        LockData(Lock("lock-f").apply { name = "Front"; setHouseID("house-f") }).save()
        HouseData(House("house-f", "Home")).save()
        User("user-f").writeToDB()
        // The current user owns lock-f and is not the user whose fingerprint is being named.
        User.setCurrentUser(User("owner-f").apply { setLockAccess("lock-f", User.ACCESS_OWNER) })
        putFingerprint("lock-f", "user-f")

        // As the registration opens it once the lock has the fingerprint.
        val naming = launch(RegistrationOnFinishActivity::class.java,
            RegistrationOnFinishActivity.createIntent(app, 1, "lock-f", "user-f", CredentialType.FINGER))
        // Buttons are matched by the app's own string resources, so the test does not depend on
        // the language.
        val save = naming.getString(R.string.generic_save)
        // The save is enabled once the page has read the new credential from the cloud.
        waitUntil { clickable(naming, save)?.let { SemanticsProperties.Disabled !in it.config } == true }
        // The first node that accepts SetText is taken as the name field, and its text is set
        // without typing.
        nodes(naming.window.decorView).first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Thumb"))
        waitUntil { "Thumb" in texts(naming) }
        click(naming, save)
        val done = naming.getString(R.string.generic_done)
        waitUntil { done in texts(naming) }
        click(naming, done)

        // Pressing done starts the credential list instead of returning, and the list is launched
        // from that intent to check what it shows.
        val next = shadowOf(naming).nextStartedActivity
        assertEquals(AccessCredentialListActivity::class.java.name, next.component?.className)
        val list = launch(AccessCredentialListActivity::class.java, next)
        waitUntil { "Thumb" in texts(list) }
        // The failure message lists every text on the screen.
        assertTrue(texts(list).toString(), "Thumb" in texts(list))
    }
}
