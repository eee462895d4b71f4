package com.brabefen.luna.system.proxy

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.BridgeData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.settings.bridgeV2.BridgeSettingActivity
import com.brabefen.luna.ui.setup.brabeFenAccessV2.WorksWithPartnerV2Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DeepLinkProxyActivityTest {

    @Test
    fun aLinkNoHandlerTakesOpensTheStartScreenAndTheProxyCloses() {
        val app = ApplicationProvider.getApplicationContext<Luna>()
        // As Android resolves a tapped link: the VIEW intent goes to the activity that filters it.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("luna://unknown/path")).setPackage(app.packageName)
        // single() fails if the manifest lets more than one activity, or none, take this link.
        val target = app.packageManager.queryIntentActivities(link, 0).single().activityInfo.name
        assertEquals(DeepLinkProxyActivity::class.java.name, target)

        val proxy = Robolectric.buildActivity(DeepLinkProxyActivity::class.java, link).setup().get()
        // Runs what the proxy posted to the main looper, so its start and finish have happened
        // before the checks.
        ShadowLooper.idleMainLooper()

        val started = shadowOf(proxy).nextStartedActivity
        // The expected fallback is the app's launcher entry, taken from the package manager rather
        // than named here.
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, started.component)
        assertTrue(proxy.isFinishing)
    }

    /**
     * Returns null when the proxy starts nothing, and in every case the proxy must already be
     * finishing.
     */
    private fun follow(link: Intent): Intent? {
        val proxy = Robolectric.buildActivity(DeepLinkProxyActivity::class.java, link).setup().get()
        ShadowLooper.idleMainLooper()
        assertTrue(proxy.isFinishing)
        return shadowOf(proxy).nextStartedActivity
    }

    /**
     * Key sets are compared before values, so an extra the proxy adds or drops fails even when
     * every expected value matches.
     */
    private fun assertOpens(expected: Intent, started: Intent?) {
        assertEquals(expected.component, started!!.component)
        assertEquals(expected.extras!!.keySet(), started.extras!!.keySet())
        expected.extras!!.keySet().forEach { assertEquals(expected.extras!!.get(it), started.extras!!.get(it)) }
    }

    @Test
    fun aPartnersAuthorizationReturnOpensThePartnerScreenWithItsResult() {
        val app = ApplicationProvider.getApplicationContext<Luna>()
        // The partner result travels as an intent extra, not in the URI, and the expected screen
        // intent is the one built with true.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("luna://oauth/")).putExtra("result", "complete")

        assertOpens(WorksWithPartnerV2Activity.newIntent(app, true), follow(link))
    }

    @Test
    fun aPartnersAppLinkOpensThePartnerScreenWithItsLinkingCode() {
        val app = ApplicationProvider.getApplicationContext<Luna>()
        // The code query parameter is what newIntentByAmazonAlexa must receive.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("luna://applink/partner/amazonalexa?code=c0de"))

        assertOpens(WorksWithPartnerV2Activity.newIntentByAmazonAlexa(app, "c0de"), follow(link))
    }

    @Test
    fun aBridgeSettingsLinkOpensTheBridgeOfAStoredLockAndNothingForALockWithoutOne() {
        val app = ApplicationProvider.getApplicationContext<Luna>()
        // Brings the app to init level 2 before any LockData or BridgeData is saved.
        app.initToLevel(2)
        // Both locks share a house, but only L-dl is in the bridge's lockIds, so only it has a
        // bridge to open.
        val stored = listOf(LockData(Lock("L-dl").apply { setHouseID("house-dl") }), LockData(Lock("L-nb").apply { setHouseID("house-dl") }),
            BridgeData(Bridge("bridge-dl", "B-dl").apply { lockIds = listOf("L-dl") }))
        stored.forEach { it.save() }
        try {
            assertOpens(BridgeSettingActivity.createIntent(app, "L-dl", "bridge-dl"),
                follow(Intent(Intent.ACTION_VIEW, Uri.parse("luna://settings/bridge?lockId=L-dl"))))
            // For a lock that no stored bridge lists, the proxy finishes without starting
            // anything.
            assertNull(follow(Intent(Intent.ACTION_VIEW, Uri.parse("luna://settings/bridge?lockId=L-nb"))))
        } finally {
            // Deletes the saved rows even when an assertion fails, so later tests do not find
            // them.
            stored.forEach { it.delete() }
        }
    }
}
