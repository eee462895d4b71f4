/*
 * Drives the debug screen under Robolectric and checks its effects through storage and toasts. One
 * test saves an upgrade-check mode through DebugModeManager before building the activity, checks
 * that the switch shows it, and checks that a click stores the opposite mode. The other invokes
 * the toolbar's upload action twice, first with no log file and then after writing one under
 * filesDir/logs, and reads the latest toast each time. Every check first polls with waitUntil,
 * because the result of each action is not read straight after it.
 */
package com.brabefen.luna.ui.settings.debug

import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import com.brabefen.luna.model.UpgradeCheckMode
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.debug.DebugModeManager
import com.brabefen.luna.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The debug screen: its switches show and save the debug modes, and its bar action uploads the logs. */
@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun upgradeCheckSwitchShowsAndSavesTheStoredMode() {
        val manager = DebugModeManager(ApplicationProvider.getApplicationContext())
        // Saved before the activity is built, so the switch's starting state comes from the stored
        // mode.
        manager.saveUpgradeCheckMode(UpgradeCheckMode.ENABLE_CHECK)
        val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        val upgradeCheck = activity.binding.debugEnableUpgradeVersion
        // Waits for the switch to be shown before its checked state is read.
        waitUntil(200, 10) { upgradeCheck.visibility == View.VISIBLE }
        assertEquals(true, upgradeCheck.isChecked)

        // Clicking a checked switch flips ENABLE_CHECK to DISABLE_CHECK, and the wait below reads
        // the manager again, so it checks what was saved and not only what the switch shows.
        upgradeCheck.performClick()

        waitUntil(200, 10) { manager.getUpgradeCheckMode() == UpgradeCheckMode.DISABLE_CHECK }
        assertEquals(UpgradeCheckMode.DISABLE_CHECK, manager.getUpgradeCheckMode())
        // No firmware update is ignored, so there is nothing to clear.
        assertEquals(View.GONE, activity.binding.clearFirmwareUpdateIgnoreListButton.visibility)
    }

    @Test
    fun uploadLogsSendsTheZippedLogsOrSaysThereAreNone() {
        val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        val upload = { activity.binding.debugToolbar.menu.performIdentifierAction(R.id.debug_upload_logs, 0) }

        // No logs directory exists yet, so the upload fails at the zip step and the failure string
        // is formatted with that message.
        upload()
        waitUntil(200, 10) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(
            activity.getString(R.string.debug_upload_logs_failure, "Could not create the zip version of the log file"),
            ShadowToast.getTextOfLatestToast()
        )

        // Writing one file under filesDir/logs gives the zip something to pack, so the second
        // upload ends in the success toast.
        File(activity.filesDir, "logs").apply { mkdirs() }.resolve("app.log").writeText("started")
        upload()
        waitUntil(200, 10) { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.debug_upload_logs_success) }
        assertEquals(activity.getString(R.string.debug_upload_logs_success), ShadowToast.getTextOfLatestToast())
    }
}
