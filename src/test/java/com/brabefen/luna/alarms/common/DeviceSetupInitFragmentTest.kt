package com.brabefen.luna.alarms.common

import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.alarms.devices.DeviceIntroFragment
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.setup.NewHubSetupActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * An alarm device's serial number from the add-device screen opens its setup, which looks the serial up in the
 * cloud: a device not registered yet goes on to its introduction.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSetupInitFragmentTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun anUnregisteredContactGoesOnToItsIntroduction() {
        Luna.getApp().initToLevel(1)
        cloud.put("devices/setup/$SERIAL", """{"exists": false}""")
        val intent = NewHubSetupActivity.createIntent(ApplicationProvider.getApplicationContext(), SERIAL)
        val controller = Robolectric.buildActivity(NewHubSetupActivity::class.java, intent).setup()
        val navHost = controller.get().supportFragmentManager.fragments.first { it is NavHostFragment } as NavHostFragment
        val page = { navHost.childFragmentManager.primaryNavigationFragment }

        idleUntil { page() is DeviceIntroFragment }
        assertTrue(page() is DeviceIntroFragment)
        controller.pause().stop().destroy()
    }

    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            if (done()) break
            Thread.sleep(5)
        }
    }

    private companion object {
        /** An indoor door contact's serial number (its code "O1"). */
        const val SERIAL = "O1TEST0001"
    }
}
