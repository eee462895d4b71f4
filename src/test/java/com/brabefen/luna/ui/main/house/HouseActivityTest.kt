package com.brabefen.luna.ui.main.house

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import androidx.lifecycle.ViewModelProvider
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import dagger.hilt.android.lifecycle.withCreationCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The house screen opens on the house the intent names, read from the database with its locks by
 * the view model it shares with its device pages.
 */
@RunWith(RobolectricTestRunner::class)
class HouseActivityTest {

    @Test
    fun opensTheStoredHouse() {
        Luna.getApp().initToLevel(1)
        HouseData(House("house-7", "Lake house")).save()
        LockData(Lock("lock-7").apply { name = "Gate"; setHouseID("house-7") }).save()
        LockData(Lock("lock-8").apply { name = "Shed"; setHouseID("house-8") }).save()
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-7")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()

        for (i in 0 until 250) {
            ShadowLooper.idleMainLooper()
            if (activity.title == "Lake house") break
            Thread.sleep(20)
        }
        assertEquals("Lake house", activity.title)
        // The device pages ask for the activity's view model the same way.
        val shared = ViewModelProvider(
            activity.viewModelStore,
            activity.defaultViewModelProviderFactory,
            activity.defaultViewModelCreationExtras.withCreationCallback<HouseViewModelFactory> { it.create("house-7") },
        )[HouseViewModel::class.java]
        assertEquals(listOf("lock-7"), shared.getHouseLiveData().value?.data?.houseLocks()?.map { it.getID() })
    }
}
