/*
 * Tests that the lock button in a doorbell call operates the lock linked to the called camera,
 * through that lock's bridge on the cloud rule's server. Each test stores two locks on two online
 * bridges and two cameras linked to them. It opens the back camera's call and taps its lock
 * button. Then it checks the lock's status in the cloud, or the dialog or confirmation that the
 * owner's device-authentication policy brings. Stored rows and remote links are cleared after each
 * test so the next one starts fresh.
 */
package com.brabefen.luna.cameras.livestream

import android.app.Activity
import android.app.KeyguardManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.cameras.livestream.viewmodel.CameraLiveStreamViewModel
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.dto.DoorbellDto
import com.brabefen.luna.model.intermediary.BridgeData
import com.brabefen.luna.model.intermediary.DoorbellData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.system.remote.hub.RemoteHubController
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import com.raizlabs.android.dbflow.structure.BaseModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The doorbell call operates the lock its camera is linked to, through the lock's bridge on the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class CameraLiveStreamActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * Every model the test saved, deleted in tearDown so rows don't leak into later tests.
     */
    private val stored = mutableListOf<BaseModel>()

    private var activity: CameraLiveStreamActivity? = null

    @After
    fun tearDown() {
        activity?.finish()
        // Deletes the saved lock and bridge rows.
        stored.forEach { it.delete() }
        // The remote links are kept app-wide: the next test starts from the cloud's state again.
        listOf("L1", "L2").forEach { RemoteHubController.clearConnection(Lock(JsonParser.parseString("""{"LockID":"$it"}""").asJsonObject)) }
    }

    /**
     * POSTs JSON to the cloud rule's server and returns the response body as text.
     */
    private fun post(path: String, json: String): String =
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + path).post(json.toRequestBody("application/json".toMediaType())).build())
            .execute().use { it.body!!.string() }

    /** Lock [lockId] on an online bridge of the cloud stand-in, stored as the app keeps it, with its owner's policy. */
    private fun lockOnBridge(lockId: String, serial: String, secureRemoteAccess: Boolean) {
        LockPeripheralLink.knownToCloud(cloud, lockId)
        // The bridge id is assigned by the server and read from its reply, so the stored bridge
        // matches the cloud's.
        val bridgeId = JsonParser.parseString(post("bridges", """{"mfgBridgeID":"$serial","lockID":"$lockId"}""")).asJsonObject["id"].asString
        // Reports the bridge online by its serial, which lets the lock be reached remotely.
        post("bridges/online", """{"serial":"$serial","networkSSID":"Home"}""")
        stored += LockData(Lock(JsonParser.parseString("""{"LockID":"$lockId","LockName":"Door $lockId"}""").asJsonObject)).also { it.save() }
        // The stored bridge lists the lock, which is how the app links the lock to this bridge.
        stored += BridgeData(Bridge(bridgeId, serial).apply { lockIds = listOf(lockId) }).also { it.save() }
        // The owner's policy sets whether unlocking remotely asks for device authentication.
        cloud.put("locks/$lockId/policy", """{"secureRemoteAccess":$secureRemoteAccess}""")
    }

    /**
     * Two cameras, each linked to its own lock; opens the call of the back one (linked to L2) as the camera dashboard
     * does and taps its lock button once the call is connected.
     */
    private fun tapLockOnBackCall(secureRemoteAccess: Boolean) {
        Luna.getApp().initToLevel(1)
        // The phone is on Wi-Fi with internet access, which the lock's authentication check asks for.
        val connectivity = Luna.getApp().getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // L1 never asks for authentication; only L2's policy varies between tests.
        lockOnBridge("L1", "B-FRONT", false)
        lockOnBridge("L2", "B-BACK", secureRemoteAccess)
        // D1 links to L1 and D2 to L2. Calling D2 must operate L2 and leave L1 alone.
        DoorbellData(Doorbell(DoorbellDto("x4FRONT", "D1", null, name = "Front", houseID = "H1", lockID = "L1"))).save()
        DoorbellData(Doorbell(DoorbellDto("x4BACK", "D2", null, name = "Back", houseID = "H1", lockID = "L2"))).save()

        val intent = CameraLiveStreamActivity.createIntent(ApplicationProvider.getApplicationContext(), "D2", "H1", System.currentTimeMillis())
        activity = Robolectric.buildActivity(CameraLiveStreamActivity::class.java, intent).setup().get()
        val vm = ViewModelProvider(activity!!)[CameraLiveStreamViewModel::class.java]
        // Waits until the view model has a connected lock, which the bridge and policy set up make
        // possible.
        waitUntil { vm.screenState.value.hasConnectedLock }
        // The camera's peer connects (the video stand-ins never do), which shows the lock controls.
        vm.onConnection()
        val view = activity!!.window.decorView
        // The lock controls appear only after the peer connects, so the tagged node is waited for.
        waitUntil { nodes(view).any { it.config.getOrElseNullable(SemanticsProperties.TestTag) { null } == "lock" } }
        val lockButton = nodes(view).first { it.config.getOrElseNullable(SemanticsProperties.TestTag) { null } == "lock" }
        // The tagged node may not be clickable itself. Its descendants are walked level by level,
        // and the walk ends when a level has no children. The first node with a click action is
        // invoked.
        generateSequence(listOf(lockButton)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            .first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun theCallsLockButtonUnlocksTheLockOfTheDoorbellCalled() {
        tapLockOnBackCall(secureRemoteAccess = false)

        // The unlock reaches the cloud after the tap, so the status is polled.
        waitUntil { cloud.get("locks/L2/status").contains("unlocked") }
        assertEquals("unlocked", JsonParser.parseString(cloud.get("locks/L2/status")).asJsonObject["status"]?.asString)
        // The other camera's lock is left as it was.
        assertFalse(cloud.get("locks/L1/status").contains("unlocked"))
    }

    @Test
    fun withoutASecureLockScreenALockWhoseOwnerAsksForDeviceAuthenticationIsLeftAndTheCallSaysWhy() {
        tapLockOnBackCall(secureRemoteAccess = true)

        // With no secure lock screen, the call shows this dialog instead of unlocking.
        val title = Luna.getApp().getString(R.string.authentication_required)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == title } == true }
        assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // L2 stays locked when authentication can't be done.
        assertFalse(cloud.get("locks/L2/status").contains("unlocked"))
    }

    @Test
    fun aLockWhoseOwnerAsksForDeviceAuthenticationIsUnlockedOnceTheUserConfirms() {
        // A secure device makes the call ask the user to confirm before it unlocks.
        shadowOf(Luna.getApp().getSystemService(KeyguardManager::class.java)).apply { setIsKeyguardSecure(true); setIsDeviceSecure(true) }
        tapLockOnBackCall(secureRemoteAccess = true)

        // The confirmation is started for a result; waits for it to be launched.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val confirm = shadowOf(activity).nextStartedActivityForResult
        // Nothing is unlocked before the user confirms.
        assertFalse(cloud.get("locks/L2/status").contains("unlocked"))
        // Returns success from the confirmation, which lets the unlock go ahead.
        shadowOf(activity).receiveResult(confirm.intent, Activity.RESULT_OK, null)
        waitUntil { cloud.get("locks/L2/status").contains("unlocked") }
        assertEquals("unlocked", JsonParser.parseString(cloud.get("locks/L2/status")).asJsonObject["status"]?.asString)
    }
}
