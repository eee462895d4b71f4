package com.brabefen.luna.ui.main.house.lock

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.ui.main.house.HouseActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The lock tab's latch countdown: one already running continues for what is left, and its end clears the logged time. */
@RunWith(RobolectricTestRunner::class)
class LockFragmentTest {

    @Test
    fun aRunningLatchCountdownContinuesAndItsEndClearsTheLoggedTime() {
        Luna.getApp().initToLevel(1)
        HouseData(House("house-l", "Home")).save()
        LockData(Lock("lock-l").apply { name = "Front"; setHouseID("house-l") }).save()
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-l", "lock-l")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
        val fragment = LockFragment.newInstance("lock-l", true, "house-l", null)
        activity.supportFragmentManager.beginTransaction().replace(R.id.house_fragment_container, fragment).commitNow()

        // A 10 s latch whose countdown began 4 s ago, for an UNLATCHED status that arrived now.
        val began = System.currentTimeMillis() - 4_000
        fragment.logCountDownTimeManager.setLogTime("lock-l", began)
        fragment.lastEventTimeMillis = System.currentTimeMillis()
        fragment.onLatchTimeReceived(10_000, began)
        assertTrue(fragment.latchCountDownTimer is LatchCountDownTimer)

        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
        assertNull(fragment.latchCountDownTimer)
        assertEquals(0L, fragment.logCountDownTimeManager.getLogTime("lock-l"))
    }
}
