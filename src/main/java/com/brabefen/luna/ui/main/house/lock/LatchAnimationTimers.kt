/*
 * Runs one countdown per lock id and reports the whole seconds left to a callback. Each countdown
 * measures from a log time read from LogCountDownTimeManager plus a per-lock latch duration. Latch
 * durations sit in a companion map shared by every instance. Running timers and their last
 * remaining milliseconds are kept per instance and cleared together by stopTimer.
 */
package com.brabefen.luna.ui.main.house.lock

import android.os.CountDownTimer

import java.util.concurrent.ConcurrentHashMap

class LatchAnimationTimers {
    private val activeTimers = ConcurrentHashMap<String, CountDownTimer>()
    private val remainingMillis = ConcurrentHashMap<String, Long>()
    private val tickIntervalMillis = 1000L

    /**
     * Integer division floors, so 2999 ms reports 2 seconds.
     */
    private fun toSeconds(millisUntilFinished: Long) = (millisUntilFinished / 1000).toInt()

    companion object {
        private val latchTimes = ConcurrentHashMap<String, Int>()

        fun setLatchTime(lockId: String, latchTime: Int) {
            latchTimes[lockId] = latchTime
        }
    }

    private fun getLatchTimeMillis(lockId: String): Long {
        // Locks with no stored latch time use 5 seconds.
        val seconds = latchTimes[lockId] ?: 5
        return seconds * 1000L // Convert seconds to milliseconds
    }

    fun getSecondsRemaining(lockId: String): Int = toSeconds(remainingMillis[lockId] ?: 0L)

    fun startTimer(
        lockId: String,
        logCountDownTimeManager: LogCountDownTimeManager,
        onTickUpdate: (Int) -> Unit
    ) {
        val logTimeRx = logCountDownTimeManager.getLogTimeRx(lockId).blockingGet() as? Long
        if (logTimeRx == 0L) return

        if (activeTimers.containsKey(lockId)) return
        // Example: a log time 2000 ms ago with a 5 s latch leaves 3000 ms; a result below zero
        // means the latch already ended and no timer starts.
        val latchTimeMillis = logTimeRx!! + getLatchTimeMillis(lockId) - System.currentTimeMillis()

        if (latchTimeMillis < 0) {
            return
        }

        remainingMillis[lockId] = latchTimeMillis

        val timer = object : CountDownTimer(latchTimeMillis, tickIntervalMillis) {
            override fun onTick(millisUntilFinished: Long) {
                remainingMillis[lockId] = millisUntilFinished
                onTickUpdate(toSeconds(millisUntilFinished))
            }

            override fun onFinish() {
                onTickUpdate(0) // Ensure final tick is sent
                stopTimer(lockId)
            }
        }.start()
        activeTimers[lockId] = timer
    }

    fun stopTimer(lockId: String) {
        activeTimers[lockId]?.cancel()
        activeTimers.remove(lockId)
        remainingMillis.remove(lockId)
    }

    fun timerIsStarted(lockId: String): Boolean = activeTimers.containsKey(lockId)
}
