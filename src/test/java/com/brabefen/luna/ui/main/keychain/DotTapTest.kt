package com.brabefen.luna.ui.main.keychain

import android.Manifest
import android.content.Intent
import android.net.Uri
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.database.syncLocksFromCloud
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralStandIn
import com.brabefen.luna.system.proxy.DeepLinkProxyActivity
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.startup.LandingPage
import com.brabefen.luna.waitUntil
import org.junit.After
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
        val app = Luna.getApp()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        val peer = LockPeripheralStandIn()

        // The tag's link, through the launcher, to the dashboard, which opens the Dot's house on its lock.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("luna://dot/dot?dotId=dot-9&dotSerialNumber=SN9"))
        val proxy = Robolectric.buildActivity(DeepLinkProxyActivity::class.java, link).setup().get()
        ShadowLooper.idleMainLooper()
        val landing = Robolectric.buildActivity(LandingPage::class.java, shadowOf(proxy).nextStartedActivity).setup().get()
        val dashboard = Robolectric.buildActivity(KeychainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        var house: Intent? = null
        waitUntil { shadowOf(dashboard).nextStartedActivity?.also { house = it } != null }
        assertEquals(HouseActivity::class.java.name, house?.component?.className)

        Robolectric.buildActivity(HouseActivity::class.java, house).setup()
        waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:9D", "lock-dt2", peer)) { peer.lockState == "Unlocked" }
        assertEquals("Unlocked", peer.lockState)
    }
}
