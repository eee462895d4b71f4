package com.brabefen.luna.ui.main.keychain.emptyhouse

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.AppStart
import com.brabefen.luna.Luna
import com.brabefen.luna.model.House
import com.brabefen.luna.model.intermediary.HouseData
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The house list's footer opens the empty houses screen, which lists the stored houses without devices. */
@RunWith(RobolectricTestRunner::class)
class EmptyHousesActivityTest {

    @Test
    fun listsTheStoredHouseWithoutDevices() {
        Luna.getApp().initToLevel(1)
        HouseData(House("house-1", "Cabin")).save()
        val intent = EmptyHousesActivity.createIntent(ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(EmptyHousesActivity::class.java, intent).setup().get()

        var text = emptyList<String>()
        for (i in 0 until 50) {
            ShadowLooper.idleMainLooper()
            text = AppStart.visibleText(activity.window.decorView)
            if ("Cabin" in text) break
            Thread.sleep(20)
        }
        assertTrue(text.toString(), "Cabin" in text)
    }
}
