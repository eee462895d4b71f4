package com.quabevan.base.util

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** One [Mutex] per key, so work on one key never waits for work on another. */
class KeyedMutex<K> {
    private val mutexes = HashMap<K, Mutex>()

    private fun mutexOf(key: K): Mutex = synchronized(mutexes) { mutexes.getOrPut(key) { Mutex() } }

    suspend fun <T> withLock(key: K, action: suspend () -> T): T = mutexOf(key).withLock { action() }
}
