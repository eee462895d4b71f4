package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser.SendCodeViaSMSFragment
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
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
import org.robolectric.android.controller.ActivityController

/**
 * A user's alarm code opened for managing loads the hub's areas and the user's credentials, then shows the code
 * page; a new code confirmed there is saved to the cloud and ends the flow. The user's code is texted only to a
 * phone number that parses.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmUserCredentialsManagementActivityTest {

    /**
     * Both the activity and send() must reach this server, since tests read back from it what the
     * activity wrote; one test stops it to make a save fail.
     */
    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun aChangedCodeIsSavedToTheCloud() {
        // This route leads to ManageUserAlarmCodeFragment, which the assertion below checks once
        // the field is focused.
        val controller = open(AlarmUserCredentialsManagementActivity.CredentialsRoute.MANAGE_ALARM_CODE)
        val activity = controller.get()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.navigationHostFragment) as NavHostFragment
        // This is a lambda so that each call re-reads the primary fragment, which changes as the
        // flow moves from loading to the code page.
        val page = { navHost.childFragmentManager.primaryNavigationFragment }
        // The page takes input once its field has focus.
        val field = {
            page()?.view?.let { view -> nodes(view).firstOrNull { SemanticsActions.SetText in it.config } }
        }
        // Both field() and Focused can be missing while the page loads, and each case then counts
        // as not yet focused.
        waitUntil { field()?.config?.getOrElse(SemanticsProperties.Focused) { false } == true }
        assertTrue(page() is ManageUserAlarmCodeFragment)

        // A six-digit code that differs from the seeded 1234, so the read-back can tell a save
        // from no save.
        field()!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("567890"))
        // The condition never holds, so this only spends five steps and lets the entered text
        // settle before the click; a timeout here does not fail the test.
        waitUntil(tries = 5) { false }
        // The confirm button comes last on the page.
        nodes(page()!!.requireView()).last { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // If the activity never finishes, the wait simply runs out, so the assertions below are
        // what fail the test.
        waitUntil { activity.isFinishing }

        // The first credential stored for U1 must now carry the entered pin in place of 1234.
        val saved = JsonParser.parseString(send("GET", "alarms/A1/users/U1/credentials", null)).asJsonObject
        assertEquals("567890", saved.getAsJsonArray("credentials")[0].asJsonObject.get("pin").asString)
        assertTrue(activity.isFinishing)
        // Runs the activity through the rest of its lifecycle so it does not outlive the test.
        controller.pause().stop().destroy()
    }

    @Test
    fun theKeyboardsGoKeyRefusesACodeTheCheckButtonRefuses() {
        val controller = open(AlarmUserCredentialsManagementActivity.CredentialsRoute.MANAGE_ALARM_CODE)
        val activity = controller.get()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.navigationHostFragment) as NavHostFragment
        val field = {
            navHost.childFragmentManager.primaryNavigationFragment?.view
                ?.let { view -> nodes(view).firstOrNull { SemanticsActions.SetText in it.config } }
        }
        waitUntil { field()?.config?.getOrElse(SemanticsProperties.Focused) { false } == true }

        // Two digits, which the top-bar test shows the check button refuses.
        field()!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("12"))
        waitUntil(tries = 5) { false }
        // OnImeAction is the keyboard's action key, invoked on the field itself rather than on a
        // button.
        field()!!.config[SemanticsActions.OnImeAction].action!!.invoke()
        // A saved code would end the flow.
        waitUntil(tries = 100) { activity.isFinishing }

        // The pin is still the 1234 seeded by open(), so nothing reached the cloud.
        val saved = JsonParser.parseString(send("GET", "alarms/A1/users/U1/credentials", null)).asJsonObject
        assertEquals("1234", saved.getAsJsonArray("credentials")[0].asJsonObject.get("pin").asString)
        // The wait spent all its 100 tries without the activity finishing.
        assertFalse(activity.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun theTopBarsButtonRefusesACodeTheCheckButtonRefuses() {
        val controller = open(AlarmUserCredentialsManagementActivity.CredentialsRoute.MANAGE_ALARM_CODE)
        val activity = controller.get()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.navigationHostFragment) as NavHostFragment
        val page = { navHost.childFragmentManager.primaryNavigationFragment }
        val field = {
            page()?.view?.let { view -> nodes(view).firstOrNull { SemanticsActions.SetText in it.config } }
        }
        waitUntil { field()?.config?.getOrElse(SemanticsProperties.Focused) { false } == true }

        field()!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("12"))
        waitUntil(tries = 5) { false }
        // The top bar's button comes first on the page.
        nodes(page()!!.requireView()).first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // A saved code would end the flow.
        waitUntil(tries = 100) { activity.isFinishing }

        // As with the keyboard key, a refused code leaves the seeded 1234 in the cloud.
        val saved = JsonParser.parseString(send("GET", "alarms/A1/users/U1/credentials", null)).asJsonObject
        assertEquals("1234", saved.getAsJsonArray("credentials")[0].asJsonObject.get("pin").asString)
        assertFalse(activity.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun aCodeTheCloudFailsToSaveCanBeSentAgain() {
        val controller = open(AlarmUserCredentialsManagementActivity.CredentialsRoute.MANAGE_ALARM_CODE)
        val activity = controller.get()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.navigationHostFragment) as NavHostFragment
        // Here the lambda returns the view itself and throws while no page exists.
        val page = { navHost.childFragmentManager.primaryNavigationFragment!!.requireView() }
        waitUntil { nodes(page()).firstOrNull { SemanticsActions.SetText in it.config }?.config?.getOrElse(SemanticsProperties.Focused) { false } == true }
        nodes(page()).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("567890"))
        waitUntil(tries = 5) { false }
        // The code is entered before the server stops, so only the save request meets the stopped
        // cloud.
        cloud.stop()
        // The button is looked up again on each call because its node changes after the failed
        // save.
        val check = { nodes(page()).last { SemanticsActions.OnClick in it.config } }
        check().config[SemanticsActions.OnClick].action!!.invoke()
        // A failed save keeps the page, with the check button usable again.
        waitUntil(tries = 100) { activity.isFinishing }
        assertFalse(activity.isFinishing)
        // The absence of Disabled means the button can be pressed again.
        assertFalse(SemanticsProperties.Disabled in check().config)
        controller.pause().stop().destroy()
    }

    @Test
    fun theCodeIsTextedOnlyToANumberThatParses() {
        // This route opens SendCodeViaSMSFragment instead of the code page.
        val controller = open(AlarmUserCredentialsManagementActivity.CredentialsRoute.SEND_ALARM_CODE)
        val activity = controller.get()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.navigationHostFragment) as NavHostFragment
        waitUntil { navHost.childFragmentManager.primaryNavigationFragment is SendCodeViaSMSFragment }
        val page = navHost.childFragmentManager.primaryNavigationFragment as SendCodeViaSMSFragment

        // Text that does not parse as a phone number leaves the send button disabled.
        page.binding.createContactPhoneContainerPhoneEntry.setText("abc")
        assertFalse(page.binding.sendCodeContainer.isEnabled)
        // A ten-digit number parses and enables it.
        page.binding.createContactPhoneContainerPhoneEntry.setText("2015550123")
        assertTrue(page.binding.sendCodeContainer.isEnabled)
        page.binding.sendCodeContainer.performClick()

        val sms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // The SMS goes to page.phoneNumber, the number as the page holds it, which may not be the
        // exact text typed.
        assertEquals("smsto:" + page.phoneNumber, sms.dataString)
        // The body carries the code 1234 that open() seeded and passed in the intent.
        assertTrue(sms.getStringExtra("sms_body")!!.contains("1234"))
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
    }

    /** Opens [route] for user U1 of alarm A1, whose code is 1234. */
    private fun open(route: AlarmUserCredentialsManagementActivity.CredentialsRoute): ActivityController<AlarmUserCredentialsManagementActivity> {
        // The app is brought to level 1 before any cloud call or activity start.
        Luna.getApp().initToLevel(1)
        // The alarm gets an empty area list, so loading the hub's areas finds none.
        send("PUT", "alarms/A1/areas", "[]")
        // Seeds the credential that every test compares against, a pincode of 1234 for U1.
        send("POST", "alarms/A1/credentials", """{"userID":"U1","credentials":[{"type":"pincode","pin":"1234"}]}""")
        val intent = AlarmUserCredentialsManagementActivity.createIntent(ApplicationProvider.getApplicationContext(), "A1", "U1", route, "1234")
        // setup() takes the activity through create, start and resume, so its first page is
        // already loading when this returns.
        return Robolectric.buildActivity(AlarmUserCredentialsManagementActivity::class.java, intent).setup()
    }

    /**
     * A null json makes the request bodiless, which a GET needs. The body is returned as text
     * whatever the status.
     */
    private fun send(method: String, path: String, json: String?): String =
        OkHttpClient().newCall(
            Request.Builder().url(cloud.baseUrl() + path)
                .method(method, json?.toRequestBody("application/json".toMediaType())).build()
        ).execute().use { it.body!!.string() }
}
