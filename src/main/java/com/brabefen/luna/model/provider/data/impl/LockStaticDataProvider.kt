/*
 * Loads one stored lock by id from the lock repository and hands it out as an RxJava Single.
 */
package com.brabefen.luna.model.provider.data.impl

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.provider.data.intf.LockDataProvider
import com.brabefen.luna.repository.LockRepository
import io.reactivex.Single
import javax.inject.Inject

class LockStaticDataProvider @Inject constructor(
    private val lockRepository: LockRepository
) : LockDataProvider {
    @Throws(NullPointerException::class)
    override fun getLock(lockId: String): Single<Lock?> {
        // An empty id gives an error Single rather than a synchronous throw; otherwise the
        // database read only runs when the Single is subscribed.
        return if (lockId.isEmpty()) Single.error(NullPointerException("Lock id is empty"))
        else Single.fromCallable { lockRepository.lockFromDB(lockId) }
    }
}
