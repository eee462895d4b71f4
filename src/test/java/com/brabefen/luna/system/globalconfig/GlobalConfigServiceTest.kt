package com.brabefen.luna.system.globalconfig

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.globalconfig.receiver.GlobalConfigRestartOnChangeReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A sibling app's config reaches the service, and a changed config restarts the app. */
@RunWith(RobolectricTestRunner::class)
class GlobalConfigServiceTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    /**
     * The same config goes in whatever the flag, so only HAS_CHANGED differs between the receiver
     * calls.
     */
    private fun configBroadcast(hasChanged: Boolean) =
        Intent(GlobalConfigService.BROADCAST_ACTION_GLOBAL_CONFIG_RECEIVED)
            .putExtra(GlobalConfigService.HAS_CHANGED, hasChanged)
            .putExtra(GlobalConfigService.GLOBAL_CONFIG, GlobalConfig("https://api.example/"))

    @Test
    fun changedConfigRestartsFromTheLauncherAndAnUnchangedOneDoesNot() {
        GlobalConfigRestartOnChangeReceiver().onReceive(app, configBroadcast(false))
        assertNull(shadowOf(app).nextStartedActivity)

        GlobalConfigRestartOnChangeReceiver().onReceive(app, configBroadcast(true))
        val restart = shadowOf(app).nextStartedActivity
        assertEquals("com.brabefen.luna.ui.startup.LandingPage", restart.component!!.className)
        // Flags form a bit set, so the clear-task bit is tested with a mask rather than by
        // equality.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun updateCommandNeedsAStringApiKey() {
        val service = GlobalConfigService()
        assertTrue(service.isValidUpdateIntent(GlobalConfigService.newUpdateGlobalConfigCommandIntent(app, "key", null)))
        // An apiKey stored as an Int is rejected, as is an otherwise valid intent whose
        // accessToken is an Int.
        assertFalse(service.isValidUpdateIntent(Intent().putExtra("apiKey", 7)))
        assertFalse(service.isValidUpdateIntent(Intent().putExtra("apiKey", "key").putExtra("accessToken", 7)))
    }

    @Test
    fun updateCommandFetchesTheConfigAtTheSettingStoresItAndTellsWhetherItChanged() {
        System.setProperty("luna.globalConfig.root", cloud.baseUrl())
        try {
            val update = GlobalConfigService.newUpdateGlobalConfigCommandIntent(app, "key", null)
            // The second run fetches the same config, so it is the one expected to report no
            // change.
            repeat(2) { Robolectric.buildIntentService(GlobalConfigService::class.java, update).create().handleIntent() }
        } finally {
            // Cleared in finally so the override cannot redirect config fetches in later tests.
            System.clearProperty("luna.globalConfig.root")
        }
        assertEquals(cloud.baseUrl(), GlobalConfigManager(app).getGlobalConfig()!!.api)
        val sent = shadowOf(app).broadcastIntents
            .filter { it.action == GlobalConfigService.BROADCAST_ACTION_GLOBAL_CONFIG_RECEIVED }
        assertEquals(listOf(true, false), sent.map { it.getBooleanExtra(GlobalConfigService.HAS_CHANGED, false) })
    }
}
