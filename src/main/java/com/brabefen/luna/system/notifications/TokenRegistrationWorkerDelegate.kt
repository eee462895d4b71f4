package com.brabefen.luna.system.notifications

import androidx.work.ListenableWorker
import io.reactivex.Single

/** The work of [TokenRegistrationWorker]: sends the push token (or the current one when null). */
interface TokenRegistrationWorkerDelegate {
    fun createWork(token: String?, debug: String?): Single<ListenableWorker.Result>
}
