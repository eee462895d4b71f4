package com.brabefen.luna.ui.setup.lock.unity

import android.app.Activity
import androidx.navigation.Navigation
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The module registration opens on its registration check; without a lock there is nothing to register. */
@RunWith(RobolectricTestRunner::class)
class UnityModuleRegActivityTest {

    @get:Rule
    val server = CloudApiRule()

    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun opensOnTheRegistrationCheckOfTheLock() {
        Luna.getApp().initToLevel(1)
        LockData(Lock("lock-u").apply { houseID = "house-u" }).save()
        val activity = Robolectric.buildActivity(
            UnityModuleRegActivity::class.java, UnityModuleRegActivity.createIntent(context, "lock-u", false)
        ).setup().get()
        val nav = Navigation.findNavController(activity, R.id.ModuleRegHostFragment)
        assertEquals(R.id.unityModuleRegCheckRegistrationFragment, nav.currentDestination?.id)
    }

    @Test
    fun withoutALockTheFlowEndsAtOnce() {
        val activity = Robolectric.buildActivity(
            UnityModuleRegActivity::class.java, UnityModuleRegActivity.createIntent(context, null, false)
        ).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /** A lock the phone hasn't stored yet has nothing to register on it, and leaving its registration check closes cleanly. */
    @Test
    fun leavingTheCheckOfALockNotStoredYetClosesCleanly() {
        Luna.getApp().initToLevel(1)
        val controller = Robolectric.buildActivity(
            UnityModuleRegActivity::class.java, UnityModuleRegActivity.createIntent(context, "lock-x", false)
        ).setup()
        controller.pause().stop().destroy()
        assertTrue(controller.get().isDestroyed)
    }
}
