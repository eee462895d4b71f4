package com.brabefen.luna.ui.main.keychain

import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import com.brabefen.luna.AppStart
import com.brabefen.luna.dot.onboarding.viewmodel.DotViewModel.DotPairingViewState
import com.brabefen.luna.dot.settings.DotSettingsActivity
import com.brabefen.luna.dot.settings.viewmodel.DotSettingsViewModel.RenameRemoveScreenViewState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import com.brabefen.luna.database.syncLocksFromCloud
import com.brabefen.luna.model.User
import android.Manifest
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.ui.main.house.lock.LockFragment
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.LockPeripheralStandIn
import org.junit.After
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.proxy.DeepLinkProxyActivity
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.startup.LandingPage
import com.brabefen.luna.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** A tap of one of the user's paired Dots (synced, or enrolled through the app) opens the Dot's lock and operates it. */
@RunWith(RobolectricTestRunner::class)
class DotTapTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val manager = BrabeFenBluetoothManager.getInstance()

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    /** A Dot's tag tapped: its link, through the launcher, to the dashboard, which looks for the Dot's lock. */
    private fun tap(dotId: String): KeychainActivity {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("luna://dot/dot?dotId=$dotId&dotSerialNumber=SN-$dotId"))
        val proxy = Robolectric.buildActivity(DeepLinkProxyActivity::class.java, link).setup().get()
        ShadowLooper.idleMainLooper()
        val landing = Robolectric.buildActivity(LandingPage::class.java, shadowOf(proxy).nextStartedActivity).setup().get()
        User.currentUser().region = "US" // the dashboard asks a user without a region for one
        return Robolectric.buildActivity(KeychainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
    }

    /** The house [dashboard] opens for the Dot, handing the Dot to [lockId]'s page, which runs its operation over the lock's Bluetooth link. */
    private fun operate(dashboard: KeychainActivity, lockId: String, address: String): LockStatus? {
        var house: Intent? = null
        waitUntil { shadowOf(dashboard).nextStartedActivity?.also { house = it } != null }
        assertEquals(HouseActivity::class.java.name, house?.component?.className)
        val app = Luna.getApp()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        val peer = LockPeripheralStandIn()
        val activity = Robolectric.buildActivity(HouseActivity::class.java, house).setup().get()
        val deviceManager = activity.supportFragmentManager.findFragmentById(R.id.house_fragment_container)!!
        val page = { deviceManager.childFragmentManager.fragments.filterIsInstance<LockFragment>().firstOrNull { it.lock?.id == lockId } }
        // Nothing is known of the bolt yet: the Dot's toggle locks it, as the lock stand-in answers.
        waitUntil(500, 10, scanAnswering(manager, address, lockId, peer)) {
            page()?.seamlessController?.currentStatus?.first == LockStatus.LOCKED
        }
        return page()?.seamlessController?.currentStatus?.first
    }

    @Test
    fun aPairedDotsTapOpensItsLockAndOperatesIt() {
        cloud.put("devices/capabilities", """{"lock":{"supportedDots":["zCCxk3EgV_DOT_1"]}}""")
        syncLocksFromCloud(
            cloud, "dot@example.com",
            """{"LockID":"lock-dt1","LockName":"Front"}""",
            """{"LockID":"lock-dt2","LockName":"Back","associatedDots":["dot-9"]}""",
        )
        assertEquals(LockStatus.LOCKED, operate(tap("dot-9"), "lock-dt2", "00:11:22:33:44:9D"))
    }

    /**
     * A Dot enrolled through the app (the lock's Dot settings, then the Dot's tap) operates its lock on its next tap,
     * before any sync; the Dot of a lock of another account is still refused as enrolled to another user.
     */
    @Test
    fun aDotEnrolledThroughTheAppOperatesItsLockOnTheNextTap() {
        cloud.put("devices/capabilities", """{"lock":{"supportedDots":["zCCxk3EgV_DOT_1"]}}""")
        syncLocksFromCloud(cloud, "dot@example.com", """{"LockID":"lock-dt1","LockName":"Front"}""", """{"LockID":"lock-dt2","LockName":"Back"}""")
        val http = OkHttpClient()
        for ((path, json) in listOf("locks" to """{"LockID":"lock-x"}""", "locks/lock-x/dots/dot-8" to """{"name":"Shed"}""")) {
            val body = json.toRequestBody("application/json".toMediaType())
            http.newCall(Request.Builder().url(cloud.baseUrl() + path).method(if (path == "locks") "POST" else "PUT", body).build()).execute().close()
        }
        val app = Luna.getApp()
        val settings = Robolectric.buildActivity(DotSettingsActivity::class.java, DotSettingsActivity.createIntent(app, "lock-dt1", false)).setup()
        val model = settings.get().viewModel
        model.preparePairingScreenViewStateForUserInput("Porch")
        settings.newIntent(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setData(Uri.parse("https://cloud.example/dot?dotId=dot-5&dotSerialNumber=SN-dot-5")))
        waitUntil { model.dotPairingViewState.value == DotPairingViewState.PairingSuccess("Porch") }
        settings.get().finish()

        val refused = tap("dot-8")
        val title = refused.getString(R.string.dot_enrolled_to_other_user_warning_dialog_title)
        waitUntil { ShadowDialog.getLatestDialog()?.window?.decorView?.let { title in AppStart.visibleText(it) } == true }
        assertTrue(title in AppStart.visibleText(ShadowDialog.getLatestDialog().window!!.decorView))
        assertEquals(null, shadowOf(refused).nextStartedActivity)
        assertEquals(LockStatus.LOCKED, operate(tap("dot-5"), "lock-dt1", "00:11:22:33:44:5D"))
    }

    /** A Dot removed in its lock's Dot settings no longer opens that lock on its next tap, before any sync; another lock's Dot still does. */
    @Test
    fun aDotRemovedInTheAppNoLongerOpensItsLock() {
        cloud.put("devices/capabilities", """{"lock":{"supportedDots":["zCCxk3EgV_DOT_1"]}}""")
        syncLocksFromCloud(cloud, "dot@example.com", """{"LockID":"lock-dt1","LockName":"Front"}""", """{"LockID":"lock-dt2","LockName":"Back","associatedDots":["dot-9"]}""")
        val settings = Robolectric.buildActivity(DotSettingsActivity::class.java, DotSettingsActivity.createIntent(Luna.getApp(), "lock-dt1", false)).setup()
        val model = settings.get().viewModel
        model.preparePairingScreenViewStateForUserInput("Porch")
        settings.newIntent(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setData(Uri.parse("https://cloud.example/dot?dotId=dot-5&dotSerialNumber=SN-dot-5")))
        waitUntil { model.dotPairingViewState.value == DotPairingViewState.PairingSuccess("Porch") }
        model.deleteDot("dot-5")
        waitUntil { model.renameRemoveScreenViewState.value == RenameRemoveScreenViewState.RemovingSuccess }
        settings.get().finish()

        val refused = tap("dot-5")
        val title = refused.getString(R.string.dot_not_enrolled_warning_dialog_title)
        waitUntil { ShadowDialog.getLatestDialog()?.window?.decorView?.let { title in AppStart.visibleText(it) } == true }
        assertTrue(title in AppStart.visibleText(ShadowDialog.getLatestDialog().window!!.decorView))
        assertEquals(null, shadowOf(refused).nextStartedActivity)
        assertEquals(LockStatus.LOCKED, operate(tap("dot-9"), "lock-dt2", "00:11:22:33:44:9D"))
    }
}
