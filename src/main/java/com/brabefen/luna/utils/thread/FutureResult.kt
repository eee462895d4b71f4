package com.brabefen.luna.utils.thread

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * A value one thread waits for and another sets once; later sets are ignored. A wait of zero or less
 * waits until the value is set.
 */
class FutureResult<T> {
    private val latch = CountDownLatch(1)
    @Volatile
    private var value: T? = null

    fun set(result: T) {
        synchronized(latch) {
            if (latch.count == 0L) return
            value = result
            latch.countDown()
        }
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(InterruptedException::class, TimeoutException::class)
    fun get(timeout: Long, unit: TimeUnit): T {
        if (timeout <= 0) {
            latch.await()
        } else if (!latch.await(timeout, unit)) {
            throw TimeoutException("No result after $timeout $unit")
        }
        return value as T
    }
}
