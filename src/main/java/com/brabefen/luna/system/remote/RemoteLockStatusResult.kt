package com.brabefen.luna.system.remote

import com.brabefen.luna.model.bridge.RemoteLockStatus
import io.reactivex.Flowable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.rx2.asFlowable

/** The last word on a lock's remote state: its status, or why there is none (not asked yet, or the ask failed). */
sealed class RemoteLockStatusResult {
    class Success(val remoteLockStatus: RemoteLockStatus) : RemoteLockStatusResult()

    class Failure(val error: Throwable) : RemoteLockStatusResult()

    companion object {
        /** The statuses [results] takes on, the current one first; failures are left out. */
        @JvmStatic
        fun transform(results: Flow<RemoteLockStatusResult>): Flowable<RemoteLockStatus> =
            results.filterIsInstance<Success>().map { it.remoteLockStatus }.asFlowable()
    }
}
