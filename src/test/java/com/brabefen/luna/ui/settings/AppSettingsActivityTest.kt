/*
 * A Robolectric test of the preload video switch on the app settings screen. It stores the setting
 * as on and checks that the switch and the header show it. It then clicks the switch and checks
 * that the config now holds false and that the flavor text shows the off wording.
 */
package com.brabefen.luna.ui.settings

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import com.brabefen.luna.system.LunaConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsActivityTest {

    @Test
    fun preloadVideoSwitchShowsAndSavesTheSetting() {
        // Saved before the activity is built, so the switch starts from a known on state.
        LunaConfig.getConfig().apply { isVideoInNotificationEnabled = true; save() }
        val intent = AppSettingsActivity.createIntent(ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(AppSettingsActivity::class.java, intent).setup().get()
        val switch = activity.binding.appsettingsPreloadVideoSwitch
        assertTrue(switch.isChecked)
        assertEquals(activity.getString(R.string.app_settings), activity.binding.appsettingsHeader.headerActionBarTitle.text)

        // The click alone has to save the change; no other button is pressed.
        switch.performClick()

        assertFalse(LunaConfig.getConfig().isVideoInNotificationEnabled)
        assertEquals(activity.getString(R.string.app_settings_preload_videos_off_flavor), activity.binding.appsettingsPreloadVideoFlavor.text)
    }
}
