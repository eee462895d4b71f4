package com.brabefen.luna.ui.main.house

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.model.House
import com.brabefen.luna.model.intermediary.HouseData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The house screen opens on the house the intent names, read from the database by its shared view model. */
@RunWith(RobolectricTestRunner::class)
class HouseActivityTest {

    @Test
    fun opensTheStoredHouse() {
        Luna.getApp().initToLevel(1)
        HouseData(House("house-7", "Lake house")).save()
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-7")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()

        for (i in 0 until 50) {
            ShadowLooper.idleMainLooper()
            if (activity.title == "Lake house") break
            Thread.sleep(20)
        }
        assertEquals("Lake house", activity.title)
    }
}
