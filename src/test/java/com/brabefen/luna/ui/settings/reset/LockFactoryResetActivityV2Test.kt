package com.brabefen.luna.ui.settings.reset

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The reset asks first; a lock that can't be reached over Bluetooth is not reset anywhere and the screen offers a retry. */
@RunWith(RobolectricTestRunner::class)
class LockFactoryResetActivityV2Test {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun anUnreachableLockIsNotResetAndTheScreenStays() {
        Luna.getApp().initToLevel(1)
        LockData(Lock("lock-r").apply { houseID = "house-r" }).save()
        val intent = LockFactoryResetActivityV2.createIntent(ApplicationProvider.getApplicationContext(), "lock-r")
        val activity = Robolectric.buildActivity(LockFactoryResetActivityV2::class.java, intent).setup().get()
        assertEquals(LockFactoryResetActivityV2.Step.Confirm, activity.step)

        activity.reset()
        for (i in 0 until 1000) {
            ShadowLooper.idleMainLooper()
            if (activity.step != LockFactoryResetActivityV2.Step.Resetting) break
            Thread.sleep(20)
        }
        assertEquals(LockFactoryResetActivityV2.Step.Failed, activity.step)
        assertFalse(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
