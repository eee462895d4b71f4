package com.brabefen.luna.model.provider.data.intf

import com.brabefen.luna.model.Lock
import io.reactivex.Single

/** Where a lock's stored data is read from. */
interface LockDataProvider {
    fun getLock(lockId: String): Single<Lock?>
}
