package com.brabefen.luna.ui.settings.debug

import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import com.brabefen.luna.model.UpgradeCheckMode
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.debug.DebugModeManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The debug screen: its switches show and save the debug modes, and its bar action uploads the logs. */
@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {

    @get:Rule
    val server = CloudApiRule()

    /** Lets the main looper run until [condition] holds (the screen's work runs off the main thread). */
    private fun idleUntil(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun upgradeCheckSwitchShowsAndSavesTheStoredMode() {
        val manager = DebugModeManager(ApplicationProvider.getApplicationContext())
        manager.saveUpgradeCheckMode(UpgradeCheckMode.ENABLE_CHECK)
        val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        val upgradeCheck = activity.binding.debugEnableUpgradeVersion
        idleUntil { upgradeCheck.visibility == View.VISIBLE }
        assertEquals(true, upgradeCheck.isChecked)

        upgradeCheck.performClick()

        idleUntil { manager.getUpgradeCheckMode() == UpgradeCheckMode.DISABLE_CHECK }
        assertEquals(UpgradeCheckMode.DISABLE_CHECK, manager.getUpgradeCheckMode())
        // No firmware update is ignored, so there is nothing to clear.
        assertEquals(View.GONE, activity.binding.clearFirmwareUpdateIgnoreListButton.visibility)
    }

    @Test
    fun uploadLogsSendsTheZippedLogsOrSaysThereAreNone() {
        val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        val upload = { activity.binding.debugToolbar.menu.performIdentifierAction(R.id.debug_upload_logs, 0) }

        upload()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(
            activity.getString(R.string.debug_upload_logs_failure, "Could not create the zip version of the log file"),
            ShadowToast.getTextOfLatestToast()
        )

        File(activity.filesDir, "logs").apply { mkdirs() }.resolve("app.log").writeText("started")
        upload()
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.debug_upload_logs_success) }
        assertEquals(activity.getString(R.string.debug_upload_logs_success), ShadowToast.getTextOfLatestToast())
    }
}
