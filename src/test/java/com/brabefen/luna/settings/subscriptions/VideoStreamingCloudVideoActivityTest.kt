/*
 * Tests VideoStreamingCloudVideoActivity opened for house H1. Each test boots the app to level 1,
 * may sign an account up on the cloud and make it the current user, then writes house H1 and lock
 * L1 into the app's data with their capabilities saved locally. It opens the activity and polls
 * the visible text for one expected string. A lock with a video module and doorbell capability
 * leads to the not-subscribed text, and one without them to the help text. With no one signed in,
 * the error title shows.
 */
package com.brabefen.luna.settings.subscriptions

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The house's cloud videos, opened as the activity feed's entrance opens them: the house's lock
 * with a camera and a video module is checked for a subscription, which no one has paid for.
 */
@RunWith(RobolectricTestRunner::class)
class VideoStreamingCloudVideoActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * Signs an account up. The JSON answer supplies both the access token and the user ID.
     */
    private fun signIn() {
        val account = OkHttpClient().newCall(
            Request.Builder().url(cloud.baseUrl() + "users")
                .post("""{"email":"ana@example.com","password":"secret1"}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        // The token goes into LunaConfig, and the user ID becomes the current User.
        LunaConfig.getConfig().accessToken = account["accessToken"].asString
        User.setCurrentUser(User(account["userId"].asString))
    }

    /** House H1; with [camera], its lock has a camera and a video module. */
    private fun house(camera: Boolean) {
        // Saves house H1 to the app's data.
        HouseData(House("H1", "Home")).save()
        // With a camera, a JSON fragment adding an enrolled module with a serial number is spliced
        // into the lock. Without one, the fragment is empty.
        val module = if (camera) ""","module":{"serialNumber":"VM-1","status":"enrolled"}""" else ""
        // The lock is built from that JSON, and its HouseID ties it to H1.
        LockData(Lock(JsonParser.parseString("""{"LockID":"L1","LockName":"Front","HouseID":"H1"$module}""").asJsonObject)).save()
        // Saves L1's capabilities locally, with hasDoorbell following camera.
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities("L1", LockCapabilities().apply { hasDoorbell = camera })
    }

    /** Opens the house's cloud videos and waits (bounded) until [text] shows. */
    private fun openAndWaitFor(text: Int): List<String> {
        val context = ApplicationProvider.getApplicationContext<Luna>()
        // The intent names only the house, H1.
        val intent = VideoStreamingCloudVideoActivity.createIntent(context, "H1")
        val activity = Robolectric.buildActivity(VideoStreamingCloudVideoActivity::class.java, intent).setup().get()
        val wanted = activity.getString(text)
        // Up to 250 rounds, each sleeping 20 ms and advancing the looper 20 ms. It returns as soon
        // as the text shows, otherwise whatever is shown at the end, for the assertion message.
        repeat(250) {
            if (wanted in texts(activity)) return texts(activity)
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        }
        return texts(activity)
    }

    @Test
    fun aCameraLockWithoutSubscriptionOffersThePlans() {
        Luna.getApp().initToLevel(1)
        signIn()
        house(camera = true)
        val shown = openAndWaitFor(R.string.not_subscribed)
        // The message lists every text shown.
        assertTrue(shown.toString(), ApplicationProvider.getApplicationContext<Luna>().getString(R.string.not_subscribed) in shown)
    }

    @Test
    fun aHouseWithoutACameraLockOffersHelp() {
        Luna.getApp().initToLevel(1)
        signIn()
        house(camera = false)
        val shown = openAndWaitFor(R.string.get_help)
        assertTrue(shown.toString(), ApplicationProvider.getApplicationContext<Luna>().getString(R.string.get_help) in shown)
    }

    @Test
    fun anUnansweredSubscriptionCheckIsAnError() {
        Luna.getApp().initToLevel(1)
        // No signIn here, so this test sets no token or current user of its own.
        house(camera = true)
        val shown = openAndWaitFor(R.string.trade_in_error_title)
        assertTrue(shown.toString(), ApplicationProvider.getApplicationContext<Luna>().getString(R.string.trade_in_error_title) in shown)
    }
}
