/*
 * Saves a lock through the lock repository, wrapped in an RxJava Single.
 */
package com.brabefen.luna.model.provider.mod.impl

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.provider.mod.intf.LockModProvider
import com.brabefen.luna.repository.LockRepository
import io.reactivex.Single
import javax.inject.Inject

class LockObjectModProvider @Inject constructor(
    private val lockRepository: LockRepository
) : LockModProvider {

    override fun saveLock(lock: Lock): Single<Boolean> {
        // Emits true once writeToDBAsync returns; if it throws, the Single fails instead.
        return Single.fromCallable {
            lockRepository.writeToDBAsync(lock)
            true
        }
    }
}
