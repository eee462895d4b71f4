package com.brabefen.luna.ui.main.keychain

import android.content.Intent
import android.net.Uri
import com.brabefen.luna.database.syncLocksFromCloud
import com.brabefen.luna.model.User
import com.brabefen.luna.R
import com.brabefen.luna.dot.model.getDotContent
import com.brabefen.luna.ui.main.house.lock.LockFragment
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

/**
 * A tap of one of the user's paired Dots opens the Dot's house on its lock, whose page gets the Dot's operation. (The
 * page's controller flushes the operation as it opens the lock's Bluetooth link, before the link is up, so the lock
 * stand-in is not reached yet.)
 */
@RunWith(RobolectricTestRunner::class)
class DotTapTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun aPairedDotsTapOpensItsLockWithTheDot() {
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

        // The house hands the Dot to its lock's page, which runs the Dot's operation.
        val activity = Robolectric.buildActivity(HouseActivity::class.java, house).setup().get()
        val deviceManager = activity.supportFragmentManager.findFragmentById(R.id.house_fragment_container)!!
        var pages = emptyList<LockFragment>()
        waitUntil { deviceManager.childFragmentManager.fragments.filterIsInstance<LockFragment>().also { pages = it }.size == 2 }
        val dotted = pages.filter { it.requireArguments().getDotContent() != null }
        assertEquals(listOf("lock-dt2" to "dot-9"), dotted.map { it.requireArguments().getString("com.brabefen.lock_extras_key") to it.requireArguments().getDotContent()!!.dotId })
    }
}
