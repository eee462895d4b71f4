/*
 * Drives the launcher activity under Robolectric and checks which screen it opens for a signed-out
 * user, one signed in before the first sync, and one synced. signIn writes the shared config,
 * prefs and current user first. start then builds LandingPage, runs it through setup and reads the
 * intent it started from its shadow. tearDown clears the user id, token and current user so that
 * the next test does not begin signed in. The signed-out case asks AppStart.launch() directly
 * instead of starting the activity.
 */
package com.brabefen.luna.ui.startup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.AppStart
import com.brabefen.luna.Luna
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.dot.model.getDotContentFromActivityIntent
import com.brabefen.luna.main.home.HomeActivity
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.onboard.SetupOnboardActivity
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.system.proxy.DeepLinkProxyActivity
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.brabefen.luna.utils.LunaIntents
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The program's start: the launcher's routes for a signed-out user, one not yet synced and one synced. */
@RunWith(RobolectricTestRunner::class)
class LandingPageTest {

    @After
    fun tearDown() {
        // Undoes the user id and token that signIn set.
        LunaConfig.getConfig().apply { currentUserID = null; accessToken = null }
        User.setCurrentUser(null)
    }

    /**
     * With synced false, no current user is set and both sync flags stay false; the second test
     * shows the launcher then picks first-time setup.
     */
    private fun signIn(synced: Boolean) {
        Luna.getApp().initToLevel(2) // as the launcher does first: the local database is open
        LunaConfig.getConfig().apply {
            currentUserID = "user-1"; accessToken = "token-1"; isISSsynced = synced
            lastDatabaseSyncTime = Date(); setSyncedLockCapabilities(synced)
        }
        Prefs.setLockCapabilitiesSynced(synced)
        // Only the synced state gets a current User object.
        if (synced) User.setCurrentUser(User("user-1"))
    }

    /** Starts the launcher as the program does and returns the last screen it opened. */
    private fun start(intent: Intent? = null): Intent {
        // setup() takes the activity through create, start and resume, so the launcher's routing
        // runs before the shadow is read.
        val page = (if (intent == null) Robolectric.buildActivity(LandingPage::class.java)
        else Robolectric.buildActivity(LandingPage::class.java, intent)).setup().get()
        // The declared return type is non-null, so this fails at once if the launcher started
        // nothing, rather than handing null to the caller.
        return shadowOf(page).nextStartedActivity
    }

    /**
     * This is a getter, so the feature flag is read again at each assertion; HomeActivity replaces
     * KeychainActivity when the new dashboard is on.
     */
    private val dashboard get() = if (AppFeaturesModel.isEnableNewDashboard()) HomeActivity::class.java else KeychainActivity::class.java

    @Test
    fun signedOutStartShowsOnboarding() {
        // Only the class of the object AppStart.launch() returns is compared; no activity is
        // built.
        assertEquals(SetupOnboardActivity::class.java, AppStart.launch().javaClass)
    }

    @Test
    fun signedInBeforeTheFirstSyncOpensFirstTimeSetup() {
        signIn(synced = false)
        assertEquals(FirstTimeSetupActivity::class.java.name, start().component!!.className)
    }

    @Test
    fun syncedOpensTheDashboard() {
        signIn(synced = true)
        val next = start()
        assertEquals(dashboard.name, next.component!!.className)
    }

    @Test
    fun syncedWithAFavouriteLockOpensItsHouseOnThatLock() {
        signIn(synced = true)
        // The lock is stored with a house id, so the launcher can resolve the favourite to a
        // house.
        LockData(Lock("lock-1").apply { houseID = "house-1" }).save()
        StartAux.setFavoriteLockId(ApplicationProvider.getApplicationContext(), "lock-1")

        val next = start()
        // With the new dashboard the favourite still lands on HomeActivity, not HouseActivity; in
        // both cases the lock id rides along as an extra.
        val house = if (AppFeaturesModel.isEnableNewDashboard()) HomeActivity::class.java else HouseActivity::class.java
        assertEquals(house.name, next.component!!.className)
        assertEquals("lock-1", next.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY))
    }

    @Test
    fun syncedReturnsToTheTargetTheAppGaveIt() {
        signIn(synced = true)
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // createIntent wraps the target class and its extras; the launcher is expected to forward
        // the bundle's "k" to "v" pair unchanged.
        val next = start(LandingPage.createIntent(app, FirstTimeSetupActivity::class.java, Bundle().apply { putString("k", "v") }))
        assertEquals(FirstTimeSetupActivity::class.java.name, next.component!!.className)
        assertEquals("v", next.getStringExtra("k"))

        // A target without the process's token is ignored: the dashboard opens.
        val forged = Intent(app, LandingPage::class.java).putExtra("extra:class", FirstTimeSetupActivity::class.java)
            .putExtra("extra.intent:extras", Bundle()).putExtra("extra.intent:token", "guess")
        // The forged intent reuses the target keys but carries the token "guess", so the launcher
        // falls back to the usual synced route.
        assertEquals(dashboard.name, start(forged).component!!.className)
    }

    @Test
    fun aDotsTapLinkOpensTheDashboardWithTheDot() {
        signIn(synced = true)
        // Both the dot id and the serial travel as query parameters of the link.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("luna://dot/dot?dotId=dot-7&dotSerialNumber=SN7"))
        val proxy = Robolectric.buildActivity(DeepLinkProxyActivity::class.java, link).setup().get()
        // Runs the proxy's queued main-thread work so that the intent it starts is recorded.
        ShadowLooper.idleMainLooper()

        // The proxy's output becomes the launcher's input, as when the link is tapped.
        val next = start(shadowOf(proxy).nextStartedActivity)
        assertEquals(dashboard.name, next.component!!.className)
        val dot = next.getDotContentFromActivityIntent()!!
        assertEquals("dot-7" to "SN7", dot.dotId to dot.dotSerialNumber)
    }
}
