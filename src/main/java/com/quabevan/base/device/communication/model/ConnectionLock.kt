/*
 * Reference-counted lock shared over an atomic counter: the first acquire runs onAcquire, and the
 * release that brings the count back to zero runs onRelease.
 */
package com.quabevan.base.device.communication.model

import java.util.concurrent.atomic.AtomicInteger

abstract class ConnectionLock {
    open val loggable: Boolean = true
    open val connectionPriority: ConnectionPriority
        get() = ConnectionPriority.BALANCED
    abstract val tag: String

    private val useCount = AtomicInteger()

    abstract fun onAcquire()
    abstract fun onRelease()

    fun acquire(): ConnectionLock {
        // getAndIncrement returns the old value, so only the 0 to 1 step calls onAcquire.
        val count = useCount.getAndIncrement()
        when {
            (count == 0) -> onAcquire()
            (count < 0) -> error("Use count < 0")
        }
        return this
    }

    /**
     * With skipUseCountCheck the count can go below zero without an error, and onRelease is not
     * called, for example 0 to -1; the next acquire then sees -1 and throws.
     */
    fun release(skipUseCountCheck: Boolean = false) {
        fun decrementUseCount(count: Int): Int {
            if (count <= 0 && !skipUseCountCheck)
                error("Already released")
            return count - 1
        }

        if (useCount.updateAndGet(::decrementUseCount) == 0) {
            onRelease()
        }
    }

    override fun toString(): String = tag
}
