/*
 * Checks WorksWithPartnerV2Activity as it opens on return from a partner's authorization. setUp
 * signs a user up, stores the token, and puts two partners into the cloud, both tagged available:
 * P1 with an authorization URL and P2 without one. Each test first records a pending partner id
 * through WorksWithPartnerViewModel, and the screen reads and clears that id. The test then opens
 * the screen from newIntent or the key-service intent and polls the main looper for the expected
 * card, dialog or next activity. tearDown clears the pending id so that no test starts with
 * another test's id.
 */
package com.brabefen.luna.ui.setup.brabeFenAccessV2

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.orchestra.util.dialog.OrihsAlertDialogFragment
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.setup.brabeFenAccessV2.amazon.KeyByAmazonPartnerActivity
import com.brabefen.luna.ui.setup.brabeFenAccessV2.amazon.SetupResultByAmazon
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The partner screen as the return from a partner's authorization opens it (the deep-link handlers' intents): the
 * partner whose authorization page was opened, linked or not, the question when the authorization was left, and the
 * key service's own result screen.
 */
@RunWith(RobolectricTestRunner::class)
class WorksWithPartnerV2ActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * A getter, so every use fetches the application context again.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Nullable because the sign-up reply may lack the header; send asserts it non-null when it is
     * used.
     */
    private var token: String? = null

    @Before
    fun setUp() {
        Luna.getApp().initToLevel(1)
        token = OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "users")
            .post("""{"email":"pat@example.com","firstName":"Pat","password":"pw"}""".toRequestBody(JSON)).build())
            .execute().use { it.header("x-access-token") }
        LunaConfig.getConfig().accessToken = token
        send("partners", """[{"id":"P1","name":"Porch","description":"Parcels left inside.",
            "jointDescription":"Let couriers in.","manageUrl":"https://partner.example/account",
            "oauthUrl":"https://partner.example/authorize"},{"id":"P2","name":"Dock"}]""")
        send("partners/tags", """[{"name":"available","appItems":["P1","P2"]}]""")
    }

    /**
     * The pending id is stored against the application, not the activity, so it must be cleared
     * after each test.
     */
    @After
    fun tearDown() = WorksWithPartnerViewModel.setPendingPartnerId(app, null)

    private fun send(path: String, json: String) {
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + path).header("x-access-token", token!!)
            .put(json.toRequestBody(JSON)).build()).execute().close()
    }

    /**
     * Runs 16 ms of main-looper time before each check, for up to 500 rounds with 10 ms sleeps
     * between them, which is about 5 seconds of sleep. It then fails, naming the event that never
     * happened.
     */
    private fun runUntil(what: String, done: () -> Boolean) {
        repeat(500) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("$what never happened")
    }

    private fun start(intent: Intent): AppCompatActivity =
        Robolectric.buildActivity(WorksWithPartnerV2Activity::class.java, intent).setup().get()

    /**
     * The partner screen is the first child of the navigation host fragment. The result is null
     * while the host, or that child, is not yet in place.
     */
    private fun partnerScreen(activity: AppCompatActivity): WorksWithPartnerV2Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.works_with_partner_nav_host)
            ?.childFragmentManager?.fragments?.firstOrNull() as? WorksWithPartnerV2Fragment

    /**
     * Null unless the action button is visible, so a hidden button's text never matches.
     */
    private fun actionText(activity: Activity): String? =
        activity.findViewById<TextView>(R.id.action_button)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun aCompletedAuthorizationShowsThePartnerLinked() {
        // P1 is both pending and linked, so the screen must show the manage action and P1's
        // description.
        WorksWithPartnerViewModel.setPendingPartnerId(app, "P1")
        send("users/apps/mine", """[{"partnerId":"P1","name":"Porch"}]""")

        // With true, the return counts as a finished authorization; the false case asks a question
        // instead.
        val activity = start(WorksWithPartnerV2Activity.newIntent(app, true))

        runUntil("the linked partner's card") { actionText(activity) == "Action manage partner Porch" }
        assertEquals("Parcels left inside.", activity.findViewById<TextView>(R.id.partner_description).text.toString())
        // Opening the screen must consume the pending id.
        assertNull(WorksWithPartnerViewModel.pendingPartnerId(app))
    }

    @Test
    fun settingUpOpensThePartnersAuthorizationPageAndRemembersThePartner() {
        WorksWithPartnerViewModel.setPendingPartnerId(app, "P1")
        val activity = start(WorksWithPartnerV2Activity.newIntent(app, true))
        // P1 is not linked here, so the card offers authorization. The pending id is already
        // consumed at this point.
        runUntil("the unlinked partner's card") { actionText(activity) == "Action authorize partner Porch" }
        assertNull(WorksWithPartnerViewModel.pendingPartnerId(app))

        activity.findViewById<View>(R.id.action_button).performClick()

        // Pressing authorize must open P1's oauthUrl and record P1 as pending again, for the next
        // return.
        runUntil("the authorization page") {
            shadowOf(activity).peekNextStartedActivity()?.data?.toString() == "https://partner.example/authorize"
        }
        assertEquals("P1", WorksWithPartnerViewModel.pendingPartnerId(app))
    }

    @Test
    fun aPartnerWithoutAnAuthorizationPageOffersToTryAgain() {
        // P2 has no oauthUrl, so pressing authorize can open no page.
        WorksWithPartnerViewModel.setPendingPartnerId(app, "P2")
        val activity = start(WorksWithPartnerV2Activity.newIntent(app, true))
        runUntil("the unlinked partner's card") { actionText(activity) == "Action authorize partner Dock" }

        activity.findViewById<View>(R.id.action_button).performClick()

        // Instead, a dialog titled alert_cannot_connect_title must show, with no activity started
        // and nothing left pending.
        runUntil("the retry question") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.alert_cannot_connect_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        assertNull(shadowOf(activity).peekNextStartedActivity())
        assertNull(WorksWithPartnerViewModel.pendingPartnerId(app))
    }

    @Test
    fun anUnfinishedAuthorizationAsksAndAConfirmedStopClosesTheScreen() {
        WorksWithPartnerViewModel.setPendingPartnerId(app, "P1")
        // With false, the authorization was left unfinished, so the screen asks whether to stop.
        val activity = start(WorksWithPartnerV2Activity.newIntent(app, false))

        var question: OrihsAlertDialogFragment? = null
        // The question is looked up by its "cancelTag" tag in the partner fragment's child
        // fragment manager.
        runUntil("the question") {
            question = partnerScreen(activity)?.childFragmentManager?.findFragmentByTag("cancelTag") as? OrihsAlertDialogFragment
            question != null
        }
        // Answering NEGATIVE is the stop: it must close the screen and clear the pending id.
        partnerScreen(activity)!!.onAlertDialogAction(question!!, OrihsAlertDialogFragment.DialogAction.NEGATIVE)

        assertTrue(activity.isFinishing)
        assertNull(WorksWithPartnerViewModel.pendingPartnerId(app))
    }

    @Test
    fun aReturnWithoutAPartnerSetupClosesTheScreen() {
        // With no pending id there is nothing to show, so the screen must already be finishing
        // once setup returns.
        val activity = start(WorksWithPartnerV2Activity.newIntent(app, true))

        assertTrue(activity.isFinishing)
    }

    @Test
    fun theKeyServicesResultOpensItsResultScreen() {
        WorksWithPartnerViewModel.setPendingPartnerId(app, "P1")
        // The key-service result has status "Failed" and a package name. The screen must hand it
        // on to KeyByAmazonPartnerActivity and finish.
        val activity = start(WorksWithPartnerV2Activity.newIntentByAmazon(app, SetupResultByAmazon("Failed", null, null, "com.example.keys")))
        runUntil("the key service's screen") { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(KeyByAmazonPartnerActivity::class.java.name, next.component!!.className)

        // The started intent builds the key-service screen, as a launch would.
        val keys = Robolectric.buildActivity(KeyByAmazonPartnerActivity::class.java, next).setup().get()

        // That screen must show the failure text for partner Porch, with the error view shown and
        // the hero view hidden.
        runUntil("the failure") {
            keys.findViewById<TextView>(R.id.description)?.text?.toString() == "Setup failed by amazon description Porch"
        }
        assertEquals(View.VISIBLE, keys.findViewById<View>(R.id.error).visibility)
        assertEquals(View.INVISIBLE, keys.findViewById<View>(R.id.hero).visibility)
    }

    private companion object {
        val JSON = "application/json".toMediaType()
    }
}
