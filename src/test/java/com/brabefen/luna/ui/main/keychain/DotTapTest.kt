package com.brabefen.luna.ui.main.keychain

import android.content.Intent
import android.net.Uri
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

/** A tap of one of the user's paired Dots opens the Dot's lock and operates it. */
@RunWith(RobolectricTestRunner::class)
class DotTapTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val manager = BrabeFenBluetoothManager.getInstance()

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    @Test
    fun aPairedDotsTapOpensItsLockAndOperatesIt() {
        cloud.put("devices/capabilities", """{"lock":{"supportedDots":["zCCxk3EgV_DOT_1"]}}""")
        syncLocksFromCloud(
            cloud, "dot@example.com",
            """{"LockID":"lock-dt1","LockName":"Front"}""",
            """{"LockID":"lock-dt2","LockName":"Back","associatedDots":["dot-9"]}""",
        )

        // The tag's link, through the launcher, to the dashboard, which opens the Dot's house on its lock.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("luna://dot/dot?dotId=dot-9&dotSerialNumber=SN9"))
        val proxy = Robolectric.buildActivity(DeepLinkProxyActivity::class.java, link).setup().get()
        ShadowLooper.idleMainLooper()
        val landing = Robolectric.buildActivity(LandingPage::class.java, shadowOf(proxy).nextStartedActivity).setup().get()
        User.currentUser().region = "US" // the dashboard asks a user without a region for one
        val dashboard = Robolectric.buildActivity(KeychainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        var house: Intent? = null
        waitUntil { shadowOf(dashboard).nextStartedActivity?.also { house = it } != null }
        assertEquals(HouseActivity::class.java.name, house?.component?.className)

        // The house hands the Dot to its lock's page, which runs the Dot's operation over the lock's Bluetooth link.
        val app = Luna.getApp()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        val peer = LockPeripheralStandIn()
        val activity = Robolectric.buildActivity(HouseActivity::class.java, house).setup().get()
        val deviceManager = activity.supportFragmentManager.findFragmentById(R.id.house_fragment_container)!!
        val page = { deviceManager.childFragmentManager.fragments.filterIsInstance<LockFragment>().firstOrNull { it.lock?.id == "lock-dt2" } }
        // Nothing is known of the bolt yet: the Dot's toggle locks it, as the lock stand-in answers.
        waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:9D", "lock-dt2", peer)) {
            page()?.seamlessController?.currentStatus?.first == LockStatus.LOCKED
        }
        assertEquals(LockStatus.LOCKED, page()?.seamlessController?.currentStatus?.first)
    }
}
