package com.brabefen.luna.settings.subscriptions

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.AppStart
import com.brabefen.luna.Luna
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The lock's video subscriptions screen, started as the lock screen starts it. */
@RunWith(RobolectricTestRunner::class)
class VideoStreamingSubscriptionActivityTest {

    @Test
    fun theFirstVisitOpensOnTheIntroduction() {
        Luna.getApp().initToLevel(1)
        val intent = VideoStreamingSubscriptionActivity.createIntent(ApplicationProvider.getApplicationContext(), true, "L1")
        val activity = Robolectric.buildActivity(VideoStreamingSubscriptionActivity::class.java, intent).setup().get()
        var shown = emptyList<String>()
        val end = System.currentTimeMillis() + 30_000
        while (shown.none { "advertise plans" in it } && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            shown = AppStart.visibleText(activity.window.decorView)
        }
        assertTrue(shown.toString(), shown.any { "advertise plans" in it })
    }
}
