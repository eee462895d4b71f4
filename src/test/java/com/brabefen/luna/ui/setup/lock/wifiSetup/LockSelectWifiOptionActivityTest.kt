/*
 * Drives LockSelectWifiOptionActivity for a lock whose house holds a second lock that has a
 * bridge. post() writes users, houses, locks and a bridge straight to the cloud rule over HTTP.
 * signedInWithBridge() uses it to sign up, build the house and put the token in LunaConfig before
 * the app is set up and lock L1 is saved locally. runUntil() and click() pump the main looper
 * until a text shows and then tap it. One test picks the remote device option, checks the result
 * code and opens the existing remote device screen to find the bridge's id; the other checks which
 * options appear.
 */
package com.brabefen.luna.ui.setup.lock.wifiSetup

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import com.google.gson.JsonParser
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
import org.robolectric.shadows.ShadowLooper

/** The lock setup's ways to get on Wi-Fi: the user's bridge on another lock is offered as an existing remote device. */
@RunWith(RobolectricTestRunner::class)
class LockSelectWifiOptionActivityTest {

    @get:Rule
    val server = CloudApiRule()
    /**
     * One client serves every post() call in a test.
     */
    private val http = OkHttpClient()
    private val app = ApplicationProvider.getApplicationContext<Luna>()

    /**
     * Sends a JSON POST to the cloud rule and adds the x-access-token header only when a token is
     * given. For the users path it returns the x-access-token response header, which is the new
     * user's token; for every other path it returns the response body. The !! makes a missing
     * header or body fail the test.
     */
    private fun post(path: String, json: String, token: String? = null): String {
        val request = Request.Builder().url(server.baseUrl() + path).post(json.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        return http.newCall(request.build()).execute().use { if (path == "users") it.header("x-access-token")!! else it.body!!.string() }
    }

    /** Two locks in one house; the second one's bridge can take the first. */
    private fun signedInWithBridge() {
        val token = post("users", """{"email":"ivo@example.com","firstName":"Ivo","password":"pw"}""")
        // The house id is read from the HouseID field of the houses response; both locks and the
        // local save use it.
        val houseId = JsonParser.parseString(post("houses", """{"HouseName":"Barn"}""", token)).asJsonObject.get("HouseID").asString
        post("locks", """{"LockID":"L1","LockName":"Front","HouseID":"$houseId","SerialNumber":"S1"}""", token)
        post("locks", """{"LockID":"L2","LockName":"Back","HouseID":"$houseId","SerialNumber":"S2"}""", token)
        // The bridge belongs to L2, not L1, so L1 can reach it only as another device in the same
        // house.
        post("bridges", """{"mfgBridgeID":"B-88","lockID":"L2"}""", token)
        // The token is set before initToLevel(1), so app setup already runs with it in place.
        LunaConfig.getConfig().accessToken = token
        app.initToLevel(1)
        // Only L1 is saved locally; L2 and the bridge exist only in the cloud.
        LockData(Lock("L1").apply { name = "Front"; serial = "S1"; setHouseID(houseId) }).save()
    }

    /**
     * Checks done() up to 300 times, idling the main looper 16 ms and sleeping 10 ms of real time
     * between tries, so background work and posted UI updates both get to run. It returns quietly
     * when the tries run out, and the assertion after it reports the failure.
     */
    private fun runUntil(done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    private fun click(activity: Activity, text: String) {
        runUntil { text in texts(activity) }
        // The fully qualified name calls the shared click helper rather than this private function
        // of the same name.
        com.brabefen.luna.click(activity, text)
        // Idles once more so that work posted by the click runs before the caller goes on.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }

    @Test
    fun theUsersBridgeIsOfferedAndListedAsAnExistingRemoteDevice() {
        signedInWithBridge()
        val options = Robolectric.buildActivity(
            LockSelectWifiOptionActivity::class.java, LockSelectWifiOptionActivity.createIntent(app, "L1")
        ).setup().get()
        // Choosing the remote device option and continuing ends the options screen.
        click(options, options.getString(R.string.lock_setup_remote_device_option))
        click(options, options.getString(R.string.common_core_continue))
        assertTrue(options.isFinishing)
        // The choice comes back only as this result code, so the test opens the existing remote
        // device screen itself, as a caller would.
        assertEquals(LockSelectWifiOptionActivity.START_EXISTING_REMOTE_DEVICE_SETUP, shadowOf(options).resultCode)

        val existing = Robolectric.buildActivity(
            LockSetupWifiExistingRemoteDeviceActivity::class.java, LockSetupWifiExistingRemoteDeviceActivity.createIntent(app, "L1")
        ).setup().get()
        // The bridge list loads from the cloud, so the test waits for B-88 before it asserts.
        runUntil { "B-88" in texts(existing) }
        assertTrue("B-88" in texts(existing))
    }

    @Test
    fun aLockWithoutItsOwnWifiIsNotOfferedIt() {
        signedInWithBridge()
        val options = Robolectric.buildActivity(
            LockSelectWifiOptionActivity::class.java, LockSelectWifiOptionActivity.createIntent(app, "L1")
        ).setup().get()
        // Waiting for the remote device option means the options have loaded, so the absence
        // checked below does not just come from a screen still loading.
        runUntil { options.getString(R.string.lock_setup_remote_device_option) in texts(options) }
        assertTrue(options.getString(R.string.prewifi_setup_intro_title) in texts(options))
        // L1 is not offered the built-in Wi-Fi option.
        assertFalse(options.getString(R.string.lock_setup_choose_wifi_option_wifi_built_in) in texts(options))
    }
}
