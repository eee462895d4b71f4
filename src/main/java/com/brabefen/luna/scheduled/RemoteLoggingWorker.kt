package com.brabefen.luna.scheduled

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.JsonParser
import org.slf4j.LoggerFactory

/**
 * Delivers one metrics payload queued by [WorkRequestSubmitter]. The remote log store's client
 * (dagger/RemoteLoggingAPIModule) reads its address and credentials through hidden strings, so it
 * is not built; the payload goes to the app's "remoteLog" logger instead.
 */
class RemoteLoggingWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val payload = inputData.getString(KEY_PAYLOAD) ?: return Result.failure()
        return try {
            LOG.info(JsonParser.parseString(payload).asJsonObject.toString())
            Result.success()
        } catch (e: RuntimeException) {
            LOG.error("Unreadable metrics payload", e)
            Result.failure()
        }
    }

    companion object {
        const val KEY_PAYLOAD = "payload"
        private val LOG = LoggerFactory.getLogger("remoteLog")
    }
}
