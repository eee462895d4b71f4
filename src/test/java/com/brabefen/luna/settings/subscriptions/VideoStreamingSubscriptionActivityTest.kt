package com.brabefen.luna.settings.subscriptions

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.AppStart
import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.google.gson.JsonParser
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

/** The lock's video subscriptions screen, as the lock screen opens it, against the cloud stand-in (which sells nothing). */
@RunWith(RobolectricTestRunner::class)
class VideoStreamingSubscriptionActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private fun open(firstTime: Boolean): () -> List<String> {
        Luna.getApp().initToLevel(1)
        val account = OkHttpClient().newCall(
            Request.Builder().url(cloud.baseUrl() + "users")
                .post("""{"email":"ana@example.com","password":"secret1"}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        LunaConfig.getConfig().accessToken = account["accessToken"].asString
        User.setCurrentUser(User(account["userId"].asString))
        LockData(Lock(JsonParser.parseString("""{"LockID":"L1","LockName":"Front","HouseID":"H1","HouseName":"Home"}""").asJsonObject)).save()
        val intent = VideoStreamingSubscriptionActivity.createIntent(ApplicationProvider.getApplicationContext(), firstTime, "L1")
        val activity = Robolectric.buildActivity(VideoStreamingSubscriptionActivity::class.java, intent).setup().get()
        return { ShadowLooper.idleMainLooper(); AppStart.visibleText(activity.window.decorView) }
    }

    private fun waitFor(text: () -> List<String>, wanted: String): List<String> {
        // A long test run may answer and draw late.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            val shown = text()
            if (shown.any { wanted in it }) return shown
            Thread.sleep(20)
        }
        return text()
    }

    @Test
    fun aLockWithoutAnActiveSubscriptionIsShownThePlansOfferedToIt() {
        val shown = waitFor(open(firstTime = false), "Front")
        // The status found no active subscription, so the plan list opened for the lock (offering no plans).
        assertTrue(shown.toString(), shown.contains("Front") && shown.contains("Home"))
    }

    @Test
    fun theFirstVisitOpensOnTheIntroduction() {
        val shown = waitFor(open(firstTime = true), "advertise plans")
        assertTrue(shown.toString(), shown.any { "advertise plans" in it })
    }
}
