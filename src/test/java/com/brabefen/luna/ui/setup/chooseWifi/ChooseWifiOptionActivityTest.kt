/*
 * Seeds the cloud rule's server over plain HTTP with a user, a house, locks and a bridge, then
 * signs in by putting the returned token into the config. It stores the lock locally, then
 * launches ChooseWifiOptionActivity through Robolectric and clicks through it. Views appear only
 * after asynchronous loading, so each click is preceded by a waitUntil on the view it needs. Each
 * test ends by reading, from the activity's shadow, the result code and extras the activity
 * finished with. The last test seeds a window system and its hub instead of a bridge, and loads
 * that system through the repository before launch.
 */
package com.brabefen.luna.ui.setup.chooseWifi

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.database.DatabaseSyncUtility
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.BridgeData
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import dagger.hilt.android.EntryPointAccessors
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
 * The Wi-Fi setup of a 100/200-series lock asks here how to put the lock on Wi-Fi: a new bridge, or
 * one of the user's bridges the lock is not on yet.
 */
@RunWith(RobolectricTestRunner::class)
class ChooseWifiOptionActivityTest {

    /**
     * The server serves every request made by the post helper, the put calls and the app's own API
     * client during each test.
     */
    @get:Rule
    val server = CloudApiRule()
    private val http = OkHttpClient()
    private val app = ApplicationProvider.getApplicationContext<Luna>()

    /**
     * Adds the token header only when a token is given. For the "users" path it returns the
     * x-access-token response header, which is the new user's token; for every other path it
     * returns the body. A missing header or body throws through !!.
     */
    private fun post(path: String, json: String, token: String? = null): String {
        val request = Request.Builder().url(server.baseUrl() + path).post(json.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        return http.newCall(request.build()).execute().use { if (path == "users") it.header("x-access-token")!! else it.body!!.string() }
    }

    /** Two locks in one house; the bridge of the second one is the existing option for the first. */
    private fun signedInWithBridge(): String {
        val token = post("users", """{"email":"ivo@example.com","firstName":"Ivo","password":"pw"}""")
        // The house id is read from the response field "HouseID" and is then embedded in both lock
        // bodies.
        val houseId = JsonParser.parseString(post("houses", """{"HouseName":"Barn"}""", token)).asJsonObject.get("HouseID").asString
        post("locks", """{"LockID":"L1","LockName":"Front","HouseID":"$houseId","SerialNumber":"S1"}""", token)
        post("locks", """{"LockID":"L2","LockName":"Back","HouseID":"$houseId","SerialNumber":"S2"}""", token)
        // The bridge is registered for L2 only, which leaves L1 without a bridge; the server's
        // "id" field is returned as the expected BRIDGE_ID extra.
        val bridgeId = JsonParser.parseString(post("bridges", """{"mfgBridgeID":"B-88","lockID":"L2"}""", token)).asJsonObject.get("id").asString
        // The token is set before initToLevel(1), and each test keeps this order.
        LunaConfig.getConfig().accessToken = token
        app.initToLevel(1)
        // Only L1 is saved to the local database; L2 and the bridge exist only on the server.
        LockData(Lock("L1").apply { name = "Front"; serial = "S1"; setHouseID(houseId) }).save()
        return bridgeId
    }

    private fun start(lockId: String): ChooseWifiOptionActivity {
        // A plain activity is set up first, to act as the caller passed to createIntent.
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        val intent = ChooseWifiOptionActivity.createIntent(opener, lockId, true)
        return Robolectric.buildActivity(ChooseWifiOptionActivity::class.java, intent).setup().get()
    }

    @Test
    fun choosingTheUsersBridgeHandsItBackToTheWifiSetup() {
        val bridgeId = signedInWithBridge()
        val activity = start("L1")
        val existing = { activity.findViewById<TextView>(R.id.connect_to_exist_bridge) }
        // Waits until the existing-bridge option has been made visible, not merely inflated.
        waitUntil(200) { existing()?.visibility == View.VISIBLE }
        existing().performClick()

        var bridges: RecyclerView? = null
        waitUntil(200) {
            // Each poll measures the list at exactly 1080x1920 and lays it out, so that rows the
            // adapter has received are bound as child views and counted by childCount.
            bridges = activity.findViewById<RecyclerView>(R.id.connect_to_exist_bridge_recyclerview)?.apply {
                measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                layout(0, 0, 1080, 1920)
            }
            (bridges?.childCount ?: 0) > 0
        }
        // Row 0 is the only bridge in the data, B-88; selecting it and then pressing continue is
        // what finishes the activity.
        bridges!!.getChildAt(0).performClick()
        activity.findViewById<TextView>(R.id.continue_button).performClick()
        waitUntil(200) { activity.isFinishing }

        // Besides the result code, the result must carry the server's bridge id and the maker id
        // "B-88" as the serial number.
        assertEquals(ChooseWifiOptionActivity.START_EXISTING_BRIDGE_SETUP, shadowOf(activity).resultCode)
        assertEquals(bridgeId, shadowOf(activity).resultIntent.getStringExtra(ChooseWifiOptionActivity.BRIDGE_ID))
        assertEquals("B-88", shadowOf(activity).resultIntent.getStringExtra(ChooseWifiOptionActivity.BRIDGE_SERIALNUMBER))
    }

    @Test
    fun aNewBridgeStartsBridgeSetupAndAnUnknownLockCloses() {
        signedInWithBridge()
        val activity = start("L1")
        val newBridge = { activity.findViewById<TextView>(R.id.set_up_new_bridge) }
        // Waits only for the new-bridge option to exist; its visibility is not checked.
        waitUntil(200) { newBridge() != null }
        newBridge().performClick()
        waitUntil(200) { activity.isFinishing }
        assertEquals(ChooseWifiOptionActivity.START_NEW_BRIDGE_SETUP, shadowOf(activity).resultCode)

        // "L-none" has no local lock, and the activity is expected to finish by itself without any
        // click.
        val unknown = start("L-none")
        waitUntil(200) { unknown.isFinishing }
        assertTrue(unknown.isFinishing)
    }

    /** The owner's window system hub in the lock's house, with no bridge of theirs, is offered as the existing device to join. */
    @Test
    fun theHousesWindowHubIsOfferedAsAnExistingRemoteDevice() {
        // This test builds its own account instead of calling signedInWithBridge(), so no bridge
        // exists for the user.
        val token = post("users", """{"email":"ada@example.com","firstName":"Ada","password":"pw"}""")
        val houseId = JsonParser.parseString(post("houses", """{"HouseName":"Loft"}""", token)).asJsonObject.get("HouseID").asString
        post("locks", """{"LockID":"L1","LockName":"Front","HouseID":"$houseId","SerialNumber":"S1"}""", token)
        // put seeds what the server returns for the system W1 in this house and for its device
        // list, which holds one hub, H1, and no actuators or remotes.
        server.put("wasystems/W1", """{"systemID":"W1","houseID":"$houseId","name":"Attic","timeZone":"UTC"}""")
        server.put("wasystems/W1/devices", """{"hubs":[{"hubID":"H1","systemID":"W1","name":"Attic hub"}],"actuators":[],"remotes":[]}""")
        LunaConfig.getConfig().accessToken = token
        app.initToLevel(1)
        // Fetches W1 through the repository obtained from the Hilt entry point, blocking until
        // done, so the fetch completes before the activity starts.
        runBlocking { EntryPointAccessors.fromApplication(app, DatabaseSyncUtility.SyncEntryPoint::class.java).windowActuatorSystemRepository().getSystemFromApiAndUpdate("W1") }
        LockData(Lock("L1").apply { name = "Front"; serial = "S1"; setHouseID(houseId) }).save()
        // Unlike in signedInWithBridge(), the house is also saved locally and a current user is
        // set.
        HouseData(House(houseId, "Loft")).save()
        // The current user gets owner access to L1 through setLockAccess with ACCESS_OWNER.
        User.setCurrentUser(User("ada").apply { setLockAccess("L1", User.ACCESS_OWNER) })

        val activity = start("L1")
        val existing = { activity.findViewById<TextView>(R.id.connect_to_exist_bridge) }
        waitUntil(200) { existing()?.visibility == View.VISIBLE }
        existing().performClick()
        // Here one click on the existing option finishes the activity; no bridge list or continue
        // button is involved.
        waitUntil(200) { activity.isFinishing }

        // The result code for a bridge and hub, with the lock id handed back as the LOCK_ID extra.
        assertEquals(ChooseWifiOptionActivity.START_EXIST_BRIDGE_AND_HUB, shadowOf(activity).resultCode)
        assertEquals("L1", shadowOf(activity).resultIntent.getStringExtra(ChooseWifiOptionActivity.LOCK_ID))
    }
}
