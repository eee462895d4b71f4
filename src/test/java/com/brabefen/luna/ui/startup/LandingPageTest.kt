package com.brabefen.luna.ui.startup

import com.brabefen.luna.AppStart
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.onboard.SetupOnboardActivity
import com.brabefen.luna.system.LunaConfig
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The program's start: the launcher's routes for a signed-out user and for one not yet synced. */
@RunWith(RobolectricTestRunner::class)
class LandingPageTest {

    @After
    fun tearDown() {
        LunaConfig.getConfig().apply { currentUserID = null; accessToken = null }
    }

    @Test
    fun signedOutStartShowsOnboarding() {
        assertEquals(SetupOnboardActivity::class.java, AppStart.launch().javaClass)
    }

    @Test
    fun signedInBeforeTheFirstSyncOpensFirstTimeSetup() {
        LunaConfig.getConfig().apply {
            currentUserID = "user-1"; accessToken = "token-1"; isISSsynced = false
            lastDatabaseSyncTime = Date(); setSyncedLockCapabilities(false)
        }
        Prefs.setLockCapabilitiesSynced(false)
        val page = Robolectric.buildActivity(LandingPage::class.java).setup().get()
        assertEquals(FirstTimeSetupActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }
}
