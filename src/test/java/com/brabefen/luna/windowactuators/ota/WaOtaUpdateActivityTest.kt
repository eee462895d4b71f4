/*
 * Tests the window system's firmware-update screen against the OTA record held by CloudApiRule.
 * The record has two devices, one with a PENDING chip and one whose chip has SUCCESS. The test
 * waits until the list shows, taps the install button, and checks that the record then carries
 * forceUpdate set to true.
 */
package com.brabefen.luna.windowactuators.ota

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A window system's firmware update, opened as the device settings open it. */
@RunWith(RobolectricTestRunner::class)
class WaOtaUpdateActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    /** The screens animate without end (a spinner) while they wait, so the looper is run a task at a time. */
    private fun await(done: () -> Boolean) {
        // Up to 500 rounds of 20 main-looper tasks and a 10 ms sleep. A condition that never holds
        // returns silently, and the assertion after it fails instead.
        repeat(500) {
            if (done()) return
            repeat(20) { shadowOf(Looper.getMainLooper()).runOneTask() }
            Thread.sleep(10)
        }
    }

    @Test
    fun theDevicesWithAPendingUpdateAreListedAndInstallingStartsTheUpdate() {
        cloud.put("wasystems/S1/ota", """{"devicesOTAStatus":[
            {"deviceName":"Bedroom window","chips":[{"status":"PENDING"}]},
            {"deviceName":"Hall window","chips":[{"status":"SUCCESS"}]}]}""")
        LunaConfig.getConfig().accessToken = "token-1"
        User.setCurrentUser(User("u1"))
        Luna.getApp().initToLevel(1)
        val intent = WaOtaUpdateActivity.createIntent(ApplicationProvider.getApplicationContext(), "S1")
        val controller = Robolectric.buildActivity(WaOtaUpdateActivity::class.java, intent).setup()
        val activity = controller.get()
        val root = activity.window.decorView

        await { "Bedroom window" in texts(root) }
        // Names ending in "window" are the device rows. Only the device with a pending chip is
        // listed.
        assertEquals(listOf("Bedroom window"), texts(root).filter { it.endsWith("window") })

        click(root, activity.getString(R.string.smartload_ota_update_dock_primary_button_label))
        // The install is checked on the cloud's record, not on the screen.
        await { cloud.get("wasystems/S1/ota").contains("forceUpdate") }
        assertEquals(true, cloud.get("wasystems/S1/ota").contains(""""forceUpdate":true"""))
        // The updating screen's spinner runs until the screen is gone.
        controller.pause().stop().destroy()
    }
}
