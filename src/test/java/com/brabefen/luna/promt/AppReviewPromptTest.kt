/*
 * Checks when the dashboard asks for an app rating. Each check boots the app to level 2 and signs
 * user u1 in through both LunaConfig and User. It then opens KeychainActivity, runs the main
 * looper and looks among the shown dialogs for one with the rate-us title, before dismissing them
 * all and destroying the activity. The install date and the count of successful lock operations
 * are set in Prefs beforehand and carry over between the two checks in a test.
 */
package com.brabefen.luna.promt

import com.brabefen.luna.AppStart
import com.brabefen.luna.Luna
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The app's rating prompt, asked when the dashboard opens once the user's lock has worked often enough for long enough. */
@RunWith(RobolectricTestRunner::class)
class AppReviewPromptTest {

    @get:Rule
    val cloud = CloudApiRule()

    @After
    fun tearDown() {
        // Clears the signed-in user from both places the helper sets it.
        User.setCurrentUser(null)
        LunaConfig.getConfig().currentUserID = null
    }

    /** Opens the dashboard signed in; whether it asks for a rating. */
    private fun dashboardAsksForARating(): Boolean {
        // The app is initialised to level 2 before the user is set and the activity is built.
        Luna.getApp().initToLevel(2)
        LunaConfig.getConfig().apply { currentUserID = "u1"; accessToken = "token-1" }
        User.setCurrentUser(User("u1").apply { region = "US" })
        val controller = Robolectric.buildActivity(KeychainActivity::class.java).setup()
        // Runs the work posted to the main thread, so a dialog shown after start-up is seen.
        ShadowLooper.idleMainLooper()
        val title = Luna.getApp().getString(com.brabefen.luna.commonsui.R.string.title_rate_us)
        // Only dialogs still showing count, matched by the visible text of their windows.
        val asked = ShadowDialog.getShownDialogs().any { it.isShowing && title in AppStart.visibleText(it.window!!.decorView) }
        // getShownDialogs keeps earlier dialogs. Dismissing them here stops the first check's
        // dialog from counting in the second, through the isShowing test above.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        controller.pause().stop().destroy()
        return asked
    }

    @Test
    fun theRatingIsAskedOnceTheLockHasWorkedTenTimesOverAWeek() {
        // The lock was installed eight days ago, more than a week.
        Prefs.setLockInstallDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        // Nine successful operations, one short of ten: no prompt yet.
        repeat(9) { Prefs.incrementSuccessfulDeviceOperations(AAEDeviceType.LOCK, null) }
        assertFalse(dashboardAsksForARating())

        // The tenth operation carries on from the nine above, since Prefs keeps them.
        Prefs.incrementSuccessfulDeviceOperations(AAEDeviceType.LOCK, null)
        assertTrue(dashboardAsksForARating())
    }
}
