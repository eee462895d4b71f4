package com.brabefen.luna.model.provider.mod.intf

import com.brabefen.luna.model.Lock
import io.reactivex.Single

/** Where changes to a lock are saved. */
interface LockModProvider {
    fun saveLock(lock: Lock): Single<Boolean>
}
