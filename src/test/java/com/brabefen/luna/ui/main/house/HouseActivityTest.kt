package com.brabefen.luna.ui.main.house

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import androidx.lifecycle.ViewModelProvider
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.waitUntil
import dagger.hilt.android.lifecycle.withCreationCallback
import com.brabefen.luna.R
import com.brabefen.luna.dot.model.DotContent
import com.brabefen.luna.ui.main.house.lock.LockFragment
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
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

    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun opensTheStoredHouse() {
        Luna.getApp().initToLevel(1)
        HouseData(House("house-7", "Lake house")).save()
        LockData(Lock("lock-7").apply { name = "Gate"; setHouseID("house-7") }).save()
        LockData(Lock("lock-8").apply { name = "Shed"; setHouseID("house-8") }).save()
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-7")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()

        waitUntil(250) { activity.title == "Lake house" }
        assertEquals("Lake house", activity.title)
        // The device pages ask for the activity's view model the same way.
        val shared = ViewModelProvider(
            activity.viewModelStore,
            activity.defaultViewModelProviderFactory,
            activity.defaultViewModelCreationExtras.withCreationCallback<HouseViewModelFactory> { it.create("house-7") },
        )[HouseViewModel::class.java]
        assertEquals(listOf("lock-7"), shared.getHouseLiveData().value?.data?.houseLocks()?.map { it.getID() })
    }

    /** The house opens on its device pages, the lock the intent names first. */
    @Test
    fun opensTheNamedLocksPageUnderTheDeviceTabs() {
        Luna.getApp().initToLevel(1)
        HouseData(House("house-d", "Barn")).save()
        LockData(Lock("lock-d1").apply { name = "Barn door"; setHouseID("house-d") }).save()
        LockData(Lock("lock-d2").apply { name = "Loft"; setHouseID("house-d") }).save()
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-d", "lock-d2")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()

        val deviceManager = activity.supportFragmentManager.findFragmentById(R.id.house_fragment_container)
        assertTrue(deviceManager is DeviceManagerFragment)
        var lockPages = emptyList<LockFragment>()
        for (i in 0 until 250) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            lockPages = deviceManager!!.childFragmentManager.fragments.filterIsInstance<LockFragment>()
            if (lockPages.size == 2) break
            Thread.sleep(20)
        }
        val shown = lockPages.first { it.isResumed }
        assertEquals("lock-d2", shown.requireArguments().getString("com.brabefen.lock_extras_key"))
    }

    /** A Dot tapped while the house shows reaches the house's view model with the Dot's lock. */
    @Test
    fun aDotTappedWhileOpenIsHandedToTheLocksPage() {
        Luna.getApp().initToLevel(1)
        HouseData(House("house-t", "Cabin")).save()
        LockData(Lock("lock-t").apply { name = "Porch"; setHouseID("house-t") }).save()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val controller = Robolectric.buildActivity(HouseActivity::class.java, HouseActivity.createIntent(context, "house-t")).setup()
        val dot = DotContent("dot-1", "SN1", Instant.ofEpochSecond(1_700_000_000))

        controller.newIntent(HouseActivity.createIntentDot(context, "house-t", "lock-t", dot))

        val shared = ViewModelProvider(
            controller.get().viewModelStore,
            controller.get().defaultViewModelProviderFactory,
            controller.get().defaultViewModelCreationExtras.withCreationCallback<HouseViewModelFactory> { it.create("house-t") },
        )[HouseViewModel::class.java]
        assertEquals(dot to "lock-t", shared.dotTapLiveData().value)
    }
}
