package com.brabefen.luna.iam

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
import org.robolectric.Shadows.shadowOf

/**
 * The in-app marketing campaigns as the keychain's side menu opens them, and the consents they
 * lead to, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class InAppMarketingActivityTest {

    @get:Rule
    val server = CloudApiRule()

    /**
     * Set in setUp; send checks isInitialized, so the registering call can go out before the token
     * exists, with an empty header.
     */
    private lateinit var token: String

    @Before
    fun setUp() {
        // The registering request carries an empty x-access-token header, and the accessToken
        // field of its response becomes the session token.
        token = JsonParser.parseString(
            send("POST", "users", """{"email":"dana@example.com","firstName":"Dana","password":"secret1"}""")
        ).asJsonObject["accessToken"].asString
        // The activity and view models are the ones that read the token from LunaConfig, and the
        // tests later set it to null there to make their requests fail.
        LunaConfig.getConfig().accessToken = token
        // Every test starts with the marketing consent refused, which is why hasPendingConsents is
        // true in the first test.
        send("PUT", "users/consents/mine", """[{"id":"marketing","approved":false}]""")
    }

    /**
     * Blocks in waitUntil(500) until done accepts a fresh read, then reads once more, so the
     * caller gets the state as it is after the wait rather than the value that passed the check.
     */
    private fun <T> waitFor(read: () -> T, done: (T) -> Boolean): T {
        waitUntil(500) { done(read()) }
        return read()
    }

    @Test
    fun campaignsShowAndThePendingConsentOpensTheConsents() {
        // Seeded before the activity is built, so the first campaigns load already sees it.
        send("PUT", "users/campaigns/mine", """[{"id":"spring","linkUrl":"https://example.com/spring"}]""")
        // The screen's spinner turns until the rows are measured, which Robolectric does only when the window
        // becomes visible: the lists load first (onResume), then the window shows, as on a device.
        val controller = Robolectric.buildActivity(
            InAppMarketingActivity::class.java,
            InAppMarketingActivity.createIntent(ApplicationProvider.getApplicationContext()),
        ).create().start().resume()
        val activity = controller.get()

        // Reads the current value repeatedly because the load runs off the test thread; an empty
        // campaign list keeps the wait going.
        val campaigns = waitFor({ activity.inAppMarketingViewModel.campaignsResult.value }) { it.campaigns.isNotEmpty() }
        assertEquals(listOf(Campaign("spring", "https://example.com/spring")), campaigns.campaigns)
        // Waits on the loaded flag rather than on any particular consent content.
        val consents = waitFor({ activity.appConsentsViewModel.approvedConsents.value }) { it.loaded }
        // With the consent refused in setUp and one campaign present, a consent is still pending.
        assertTrue(hasPendingConsents(consents, campaigns))
        controller.visible()
        // Walks the semantics nodes under the decor view and looks for a Text entry equal to the
        // campaign id; a node without a Text property counts as an empty list.
        assertTrue(nodes(activity.window.decorView).any { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == "spring" } })

        activity.openAppConsents()
        // Robolectric records the started activity instead of launching it, and the recorded
        // intent's component names the target class.
        assertEquals(AppConsentsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun noCampaignsIsAnEmptyListAndAFailedRequestAnError() = runBlocking {
        // Built directly on the shared REST API with Dispatchers.IO, so no activity is involved
        // and the state changes come from IO threads.
        val vm = InAppMarketingViewModel(com.brabefen.luna.network.http.BrabeFenAPIRestAdapter.getAPI(), kotlinx.coroutines.Dispatchers.IO)
        vm.fetchCampaigns()
        // No campaign was seeded in this test, so the first state other than Processing must be
        // EmptyList; withTimeout fails the test after 10 seconds instead of letting it hang.
        assertEquals(NetworkState.EmptyList, withTimeout(10_000) { vm.networkResultState.first { it != NetworkState.Processing } })

        LunaConfig.getConfig().accessToken = null
        vm.fetchCampaigns()
        assertEquals(NetworkState.NetworkError, withTimeout(10_000) { vm.networkResultState.first { it != NetworkState.Processing } })
    }

    @Test
    fun savedConsentsAreKeptAndARefusedSaveIsReported() = runBlocking {
        val vm = AppConsentsViewModel(com.brabefen.luna.network.http.BrabeFenAPIRestAdapter.getAPI(), kotlinx.coroutines.Dispatchers.IO)
        vm.fetchConsents()
        // Waits for the load to finish before saving, so the save starts from the consents the
        // server returned.
        withTimeout(10_000) { vm.approvedConsents.first { it.loaded } }
        vm.updateConsents(mapOf("marketing" to true))
        // The first value of savedSuccessfully after the save gives its outcome, true here.
        assertTrue(withTimeout(10_000) { vm.savedSuccessfully.first() })
        // An empty CampaignsResult together with an approved marketing consent leaves nothing
        // pending.
        assertFalse(hasPendingConsents(vm.approvedConsents.value, CampaignsResult()))
        assertTrue(send("GET", "users/consents/mine", null).contains("\"approved\":true"))

        LunaConfig.getConfig().accessToken = null
        vm.updateConsents(mapOf("marketing" to false))
        // Without a token the save is refused, so the flow gives false.
        assertFalse(withTimeout(10_000) { vm.savedSuccessfully.first() })
        // After a refused save the view model still holds the approved map from before, not the
        // requested false value.
        assertEquals(mapOf("marketing" to true), vm.approvedConsents.value.consents)
    }

    private fun send(method: String, path: String, json: String?): String =
        OkHttpClient().newCall(
            Request.Builder().url(server.baseUrl() + path).header("x-access-token", if (::token.isInitialized) token else "")
                .method(method, json?.toRequestBody("application/json".toMediaType())).build()
        ).execute().use { it.body!!.string() }
}
