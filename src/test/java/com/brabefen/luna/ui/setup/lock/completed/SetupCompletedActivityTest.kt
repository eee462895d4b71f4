/*
 * Drives the setup-completed screen under Robolectric against the cloud rule's server. Each test
 * registers a user there, keeps its access token, builds the activity and presses Compose buttons
 * found through the semantics tree. runUntil steps the main looper in 16 ms slices with short real
 * sleeps, so that replies from the server on other threads can land between frames. The current
 * user set by signedIn is cleared after every test so that it doesn't carry over into the next
 * one.
 */
package com.brabefen.luna.ui.setup.lock.completed

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.User
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The end of a lock's setup: a user the app knows no e-mail address of is asked for one before the setup closes. */
@RunWith(RobolectricTestRunner::class)
class SetupCompletedActivityTest {

    /**
     * The rule gives each test its own server, and the last test stops it partway through to make
     * the cloud unreachable.
     */
    @get:Rule
    val server = CloudApiRule()
    private val http = OkHttpClient()
    private val app = ApplicationProvider.getApplicationContext<Luna>()
    /**
     * Set by signedIn and sent by me(); it stays empty until a test signs in.
     */
    private var token = ""

    /**
     * User holds the current user statically, so it is reset here or the next test in the JVM
     * would start signed in.
     */
    @After
    fun tearDown() = User.setCurrentUser(null)

    /**
     * Posts a new user and takes the token from the x-access-token response header; the !! fails
     * the test when the header is missing. The token goes into the config before initToLevel(1),
     * and only then is the given User made current, so the screen sees that user (with or without
     * an e-mail) while its requests carry the server's token.
     */
    private fun signedIn(user: User) {
        val request = Request.Builder().url(server.baseUrl() + "users")
            .post("""{"firstName":"Ivo","password":"pw"}""".toRequestBody("application/json".toMediaType())).build()
        token = http.newCall(request).execute().use { it.header("x-access-token")!! }
        LunaConfig.getConfig().accessToken = token
        app.initToLevel(1)
        User.setCurrentUser(user)
    }

    /**
     * Reads the user back from the server with the same token and returns the raw JSON, so a test
     * can check what the screen actually sent.
     */
    private fun me(): String {
        val request = Request.Builder().url(server.baseUrl() + "users/me").header("x-access-token", token).build()
        return http.newCall(request).execute().use { it.body!!.string() }
    }

    /**
     * Builds the activity with null as the second intent argument and takes it through setup(), so
     * it is resumed and visible when returned.
     */
    private fun start(): Activity = Robolectric.buildActivity(
        SetupCompletedActivity::class.java, SetupCompletedActivity.createIntent(app, null)
    ).setup().get()

    /**
     * Checks done before each round, for at most 300 rounds of one 16 ms frame plus 10 ms of real
     * sleep. On timeout it returns silently, so callers assert after it.
     */
    private fun runUntil(done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /**
     * After the text appears, picks the last node whose text list holds it exactly, then climbs to
     * the nearest ancestor with a click action, since the text node itself often has none. If no
     * ancestor is clickable, the !! fails the test.
     */
    private fun click(activity: Activity, text: String) {
        runUntil { text in texts(activity) }
        var node: SemanticsNode? = nodes(activity.window.decorView).last { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
        }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        // One more frame lets the click's state change recompose before the caller reads texts.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }

    /**
     * Writes into the first node that accepts SetText, so on a screen with two fields the value
     * goes into the first one. Three frames let the new value reach the state before a click.
     */
    private fun type(activity: Activity, value: String) {
        nodes(activity.window.decorView).first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        repeat(3) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
    }

    @Test
    fun aUserWithAnEmailLeavesOnContinue() {
        // A user whose e-mail is known leaves on Continue straight away, with result code 2 and
        // 1100 under ACTIVITY_REQUEST_CODE in the result intent.
        signedIn(User("u1").apply { email = "ivo@example.com" })
        val activity = start()
        click(activity, activity.getString(R.string.common_core_continue))
        assertTrue(activity.isFinishing)
        assertEquals(2, shadowOf(activity).resultCode)
        assertEquals(1100, shadowOf(activity).resultIntent.getIntExtra("ACTIVITY_REQUEST_CODE", 0))
    }

    @Test
    fun aUserWithoutAnEmailGivesOneThatIsStoredUnverified() {
        // Without an e-mail, Continue opens the e-mail form instead of finishing.
        signedIn(User("u1"))
        val activity = start()
        click(activity, activity.getString(R.string.common_core_continue))
        val submit = activity.getString(R.string.setting_update_email_continue_button_text)
        runUntil { submit in texts(activity) }
        assertFalse(activity.isFinishing)

        // An invalid address gets the invalid-email error and the form stays open.
        type(activity, "not an address")
        click(activity, submit)
        assertTrue(activity.getString(R.string.error_invalid_email) in texts(activity))

        type(activity, "ivo@example.com")
        click(activity, submit)
        // A valid address finishes the screen only once it is saved: the local user and the
        // server's record both hold it as the unverified e-mail.
        runUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertEquals("ivo@example.com", User.currentUser()!!.unverifiedEmail())
        assertEquals("ivo@example.com", JsonParser.parseString(me()).asJsonObject.get("UnverifiedEmail").asString)
    }

    @Test
    fun anUnreachableCloudShowsItsErrorAndTryAgainReturnsToTheForm() {
        signedIn(User("u1"))
        val activity = start()
        click(activity, activity.getString(R.string.common_core_continue))
        val submit = activity.getString(R.string.setting_update_email_continue_button_text)
        runUntil { submit in texts(activity) }
        // Stopping the server after the form has loaded makes only the submit request fail.
        server.stop()

        type(activity, "ivo@example.com")
        click(activity, submit)
        val message = activity.getString(R.string.error_network)
        runUntil { message in texts(activity) }
        assertTrue(message in texts(activity))

        // Try again clears the error and brings back the form without finishing, and the local
        // user still has no unverified e-mail.
        click(activity, activity.getString(R.string.try_again))
        runUntil { submit in texts(activity) && message !in texts(activity) }
        assertFalse(activity.isFinishing)
        assertEquals(null, User.currentUser()!!.unverifiedEmail())
    }
}
