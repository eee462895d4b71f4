/*
 * Seeds the cloud rule's server with a user, two locks and a bridge registered on the second lock,
 * signs in with the returned token and launches ChooseWifiOptionsActivityV2 for L1. Both the
 * option list and the bridge list are read through rows(), which forces layout until enough rows
 * exist. The first test fetches the bridge through the activity's view model before choosing it,
 * selects it and continues. It then checks the result code and extras the activity finished with.
 * The second test checks the new-bridge option and that an empty lock id closes the screen.
 */
package com.brabefen.luna.ui.setup.chooseWifi.version2.view

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.setup.chooseWifi.version2.viewModel.ChooseWifiOptionsV2ViewModel
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The 400-series lock flow asks here how to put the lock on Wi-Fi: the cloud offers a new bridge
 * and the user's bridges that the lock is not on yet.
 */
@RunWith(RobolectricTestRunner::class)
class ChooseWifiOptionsActivityV2Test {

    @get:Rule
    val server = CloudApiRule()
    private val http = OkHttpClient()
    private val app = ApplicationProvider.getApplicationContext<Luna>()

    /**
     * Adds the token header only when a token is given. It returns the x-access-token response
     * header for "users" and the body for any other path.
     */
    private fun post(path: String, json: String, token: String? = null): String {
        val request = Request.Builder().url(server.baseUrl() + path).post(json.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        return http.newCall(request.build()).execute().use { if (path == "users") it.header("x-access-token")!! else it.body!!.string() }
    }

    /** Two locks in one house; the bridge of the second one is the existing option for the first. */
    private fun signedInWithBridge(): String {
        val token = post("users", """{"email":"dana@example.com","firstName":"Dana","password":"pw"}""")
        val houseId = JsonParser.parseString(post("houses", """{"HouseName":"Cabin"}""", token)).asJsonObject.get("HouseID").asString
        post("locks", """{"LockID":"L1","LockName":"Front","HouseID":"$houseId","SerialNumber":"S1"}""", token)
        post("locks", """{"LockID":"L2","LockName":"Back","HouseID":"$houseId","SerialNumber":"S2"}""", token)
        // The bridge is registered for L2; its "id" from the response becomes the expected
        // BRIDGE_ID extra.
        val bridgeId = JsonParser.parseString(post("bridges", """{"mfgBridgeID":"B-77","lockID":"L2"}""", token)).asJsonObject.get("id").asString
        LunaConfig.getConfig().accessToken = token
        // No lock is saved locally here; the activity is given only the id L1.
        app.initToLevel(1)
        return bridgeId
    }

    private fun start(): ChooseWifiOptionsActivityV2 {
        // The intent is built from the application context with the lock id L1.
        val intent = ChooseWifiOptionsActivityV2.createInstance(app, "L1")
        return Robolectric.buildActivity(ChooseWifiOptionsActivityV2::class.java, intent).setup().get()
    }

    /**
     * Polls, forcing a measure at exactly 1080x1920 and a layout each time, until the list shows
     * at least count rows. If the list still has fewer rows after waiting, it throws an
     * AssertionError naming the list id, the row count shown and the count wanted.
     */
    private fun rows(activity: ChooseWifiOptionsActivityV2, id: Int, count: Int): RecyclerView {
        var list: RecyclerView? = null
        waitUntil(200) {
            list = activity.findViewById<RecyclerView>(id)?.apply {
                measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                layout(0, 0, 1080, 1920)
            }
            (list?.childCount ?: 0) >= count
        }
        return list?.takeIf { it.childCount >= count } ?: throw AssertionError("list $id shows ${list?.childCount} rows, wanted $count")
    }

    @Test
    fun choosingTheUsersBridgeHandsItBackToTheFlow() {
        val bridgeId = signedInWithBridge()
        val activity = start()
        val options = rows(activity, R.id.options_recycler_view, 2)
        // Row 0 of the options must be the new-bridge option, identified by its string resource.
        assertEquals(app.getString(R.string.new_bridge_setup), options.getChildAt(0).findViewById<TextView>(R.id.cell_wifi_options_text_view).text.toString())

        // The bridge is known to the app once it has been fetched from the cloud.
        runBlocking { ViewModelProvider(activity)[ChooseWifiOptionsV2ViewModel::class.java].bridgeRepository.getBridgeInfSaveDB(bridgeId) }
        // Row 1 is the existing-bridge option; clicking it leads to the bridge list read on the
        // next line.
        options.getChildAt(1).performClick()
        val bridges = rows(activity, R.id.connect_to_exist_bridge_recyclerview, 1)
        // Row 0 of that list is B-77, the only bridge.
        bridges.getChildAt(0).performClick()
        activity.findViewById<TextView>(R.id.continue_button).performClick()
        waitUntil(200) { activity.isFinishing }

        assertTrue(activity.isFinishing)
        // The result must carry the server's bridge id and the maker id "B-77" as the serial
        // number.
        assertEquals(ChooseWifiOptionsActivityV2.START_EXISTING_BRIDGE_SETUP, shadowOf(activity).resultCode)
        assertEquals(bridgeId, shadowOf(activity).resultIntent.getStringExtra(ChooseWifiOptionsActivityV2.BRIDGE_ID))
        assertEquals("B-77", shadowOf(activity).resultIntent.getStringExtra(ChooseWifiOptionsActivityV2.BRIDGE_SERIALNUMBER))
    }

    @Test
    fun aNewBridgeStartsBridgeSetupAndALockWithoutIdCloses() {
        signedInWithBridge()
        val activity = start()
        // Clicking row 0, the new-bridge option, alone is expected to finish the activity.
        rows(activity, R.id.options_recycler_view, 2).getChildAt(0).performClick()
        waitUntil(200) { activity.isFinishing }
        assertEquals(ChooseWifiOptionsActivityV2.START_NEW_BRIDGE_SETUP, shadowOf(activity).resultCode)

        val noLock = Robolectric.buildActivity(
            ChooseWifiOptionsActivityV2::class.java,
            ChooseWifiOptionsActivityV2.createInstance(app, ""),
        ).setup().get()
        // With an empty lock id, the activity is already finishing once setup() returns, so there
        // is no wait here.
        assertTrue(noLock.isFinishing)
    }
}
