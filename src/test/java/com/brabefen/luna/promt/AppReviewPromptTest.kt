package com.brabefen.luna.promt

import android.app.Dialog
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
        User.setCurrentUser(null)
        LunaConfig.getConfig().currentUserID = null
    }

    /** Opens the dashboard signed in; returns the dialog it shows, if any. */
    private fun openDashboard(): Dialog? {
        Luna.getApp().initToLevel(2)
        LunaConfig.getConfig().apply { currentUserID = "u1"; accessToken = "token-1" }
        User.setCurrentUser(User("u1").apply { region = "US" })
        val controller = Robolectric.buildActivity(KeychainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        dialog?.dismiss()
        controller.pause().stop().destroy()
        return dialog
    }

    @Test
    fun theRatingIsAskedOnceTheLockHasWorkedTenTimesOverAWeek() {
        Prefs.setLockInstallDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        repeat(9) { Prefs.incrementSuccessfulDeviceOperations(AAEDeviceType.LOCK, null) }
        assertNull(openDashboard())

        Prefs.incrementSuccessfulDeviceOperations(AAEDeviceType.LOCK, null)
        val dialog = openDashboard()!!
        val title = Luna.getApp().getString(com.brabefen.luna.commonsui.R.string.title_rate_us)
        assertEquals(true, title in AppStart.visibleText(dialog.window!!.decorView))
    }
}
