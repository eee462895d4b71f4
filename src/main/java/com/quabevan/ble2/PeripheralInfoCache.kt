package com.quabevan.ble2

import java.util.concurrent.ConcurrentHashMap

/** Process-wide cache of [LockInfo] by lock id, read when a connection to the lock is made. */
class PeripheralInfoCache private constructor() {

    private val lockInfos = ConcurrentHashMap<String, LockInfo>()

    /** Replaces any entry already cached for the same lock, so its latest address and key are used. */
    fun putPeripheralInfo(lockInfo: LockInfo) {
        lockInfos[lockInfo.lockId] = lockInfo
    }

    fun getLockInfo(lockId: String): LockInfo = lockInfos.getOrPut(lockId) { LockInfo(lockId) }

    fun removePeripheralId(lockId: String) {
        lockInfos.remove(lockId)
    }

    companion object {
        @Volatile
        private var instance: PeripheralInfoCache? = null

        /** Makes the cache if there is none yet. */
        @JvmStatic
        @Synchronized
        fun createInstance(): PeripheralInfoCache = instance ?: PeripheralInfoCache().also { instance = it }

        @JvmStatic
        fun getInstance(): PeripheralInfoCache = instance ?: createInstance()
    }
}
