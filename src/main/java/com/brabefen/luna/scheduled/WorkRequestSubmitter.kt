package com.brabefen.luna.scheduled

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.brabefen.luna.Luna
import com.google.gson.JsonObject

/**
 * Hands background work to WorkManager: a prepared request as it is, and a metrics payload as a
 * [RemoteLoggingWorker] run once the network is up.
 */
object WorkRequestSubmitter {

    @JvmStatic
    fun submit(request: WorkRequest) {
        WorkManager.getInstance(Luna.getApp()).enqueue(request)
    }

    @JvmStatic
    fun submit(payload: JsonObject) {
        submit(
            OneTimeWorkRequestBuilder<RemoteLoggingWorker>()
                .setInputData(Data.Builder().putString(RemoteLoggingWorker.KEY_PAYLOAD, payload.toString()).build())
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }
}
