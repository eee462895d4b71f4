/*
 * A Robolectric test of LatchAnimationTimers reading the unlatch time from
 * LogCountDownTimeManager: a timer starts only once a log time exists, and it counts down the
 * latch time less the time already passed.
 */
package com.brabefen.luna.ui.main.house.lock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The latch countdown of the lock screen, run from the time the unlatch was logged. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LatchAnimationTimersTest {

    @Test
    fun countdownRunsFromTheLoggedUnlatchAndNeedsOne() {
        val logTimes = LogCountDownTimeManager()
        val timers = LatchAnimationTimers()
        LatchAnimationTimers.setLatchTime("lock-1", 5)

        timers.startTimer("lock-1", logTimes) { }
        // No log time for lock-1 yet, so startTimer does not start it.
        assertFalse(timers.timerIsStarted("lock-1"))

        logTimes.setLogTime("lock-1", System.currentTimeMillis() - 2_000)
        val ticks = mutableListOf<Int>()
        timers.startTimer("lock-1", logTimes) { ticks += it }
        assertTrue(timers.timerIsStarted("lock-1"))
        // A 5 s latch logged 2 s ago leaves about 3 s; the range allows the count to be rounded
        // down to 2.
        assertTrue(timers.getSecondsRemaining("lock-1") in 2..3)

        // Four seconds of main-looper time pass the end: the last tick is 0 and the timer is off.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(0, ticks.last())
        assertFalse(timers.timerIsStarted("lock-1"))
    }
}
