/*
 * Checks that VideoStreamingSubscriptionActivity, started through createIntent for lock L1 with
 * its flag set to true, first shows its introduction. It boots the app to level 1, sets the
 * activity up and polls the window's visible text, through waitUntil with a bound of 1500, until a
 * line containing "advertise plans" appears.
 */
package com.brabefen.luna.settings.subscriptions

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.AppStart
import com.brabefen.luna.Luna
import com.brabefen.luna.waitUntil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The lock's video subscriptions screen, started as the lock screen starts it. */
@RunWith(RobolectricTestRunner::class)
class VideoStreamingSubscriptionActivityTest {

    @Test
    fun theFirstVisitOpensOnTheIntroduction() {
        Luna.getApp().initToLevel(1)
        val intent = VideoStreamingSubscriptionActivity.createIntent(ApplicationProvider.getApplicationContext(), true, "L1")
        val activity = Robolectric.buildActivity(VideoStreamingSubscriptionActivity::class.java, intent).setup().get()
        // Updated inside the poll, so the assertion's message shows the last text seen.
        var shown = emptyList<String>()
        waitUntil(1500) {
            shown = AppStart.visibleText(activity.window.decorView)
            shown.any { "advertise plans" in it }
        }
        // Checked again after the wait, with the last text seen as the message.
        assertTrue(shown.toString(), shown.any { "advertise plans" in it })
    }
}
