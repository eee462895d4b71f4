package com.brabefen.luna.ui.main.house.lock

import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * When each lock was last asked to unlatch, so that the lock and camera screens show the same
 * latch countdown. A lock with no time logged reads 0.
 */
@Singleton
class LogCountDownTimeManager @Inject constructor() {

    private val logTimes = ConcurrentHashMap<String, Long>()

    fun getLogTime(lockId: String): Long = logTimes[lockId] ?: 0L

    fun setLogTime(lockId: String, timeMillis: Long) {
        logTimes[lockId] = timeMillis
    }

    fun remove(lockId: String) {
        logTimes.remove(lockId)
    }

    fun getLogTimeRx(lockId: String): Single<Long> = Single.fromCallable { getLogTime(lockId) }

    fun setLogTimeRx(lockId: String, timeMillis: Long): Single<Long> =
        Single.fromCallable { setLogTime(lockId, timeMillis); timeMillis }

    fun removeRx(lockId: String): Single<String> = Single.fromCallable { remove(lockId); lockId }
}
