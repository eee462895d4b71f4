package com.brabefen.luna.settings.bridgeV2

import android.content.Intent
import android.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeSettingActivityTest {

    @Test
    fun opensBridgeSettingsForTheLockAndBridge() {
        val intent = BridgeSettingActivity.createIntent(ApplicationProvider.getApplicationContext(), "lock-1", "bridge-1")
        val activity = Robolectric.buildActivity(BridgeSettingActivity::class.java, intent).setup().get()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.bridge_setting_nav_host_fragment) as NavHostFragment
        val entry = navHost.navController.currentBackStackEntry!!
        assertEquals(R.id.bridgeSetting, entry.destination.id)
        assertEquals("lock-1", entry.arguments!!.getString("lockId"))
        assertEquals("bridge-1", entry.arguments!!.getString("bridgeId"))
        assertEquals(activity.getString(R.string.bridge_settings), activity.findViewById<Toolbar>(R.id.bridge_setting_header_toolbar)!!.title)
    }

    @Test
    fun closesWithoutABridgeId() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), BridgeSettingActivity::class.java)
            .putExtra(BridgeSettingActivity.EXTRA_LOCK_ID, "lock-1")
        // Android skips onResume after finish() in onCreate; Robolectric's setup() would not, so only create.
        val activity = Robolectric.buildActivity(BridgeSettingActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
    }
}
