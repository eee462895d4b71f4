package com.brabefen.luna

import org.robolectric.shadows.ShadowLooper

/** Idles the main looper until [done] holds, at most [tries] times, sleeping [sleepMs] between tries for background work. */
internal fun waitUntil(tries: Int = 300, sleepMs: Long = 20, done: () -> Boolean) {
    repeat(tries) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        Thread.sleep(sleepMs)
    }
}
