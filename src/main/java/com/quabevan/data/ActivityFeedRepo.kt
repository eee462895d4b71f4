package com.quabevan.data

import com.quabevan.network.BrabeFenRESTClient
import com.quabevan.network.AuResult
import com.quabevan.network.model.EventsWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Handles retrieving activity feeds. Repo which is responsible for abstracting data network layer. */
class ActivityFeedRepo(private val client: BrabeFenRESTClient) {

    /**
     * The client call runs on Dispatchers.IO, so main-thread callers do not block; a null lockIds
     * is passed through unchanged.
     */
    suspend fun houseActivities(houseId: String, pageToken: String?, lockIds: Boolean? = null) : AuResult<EventsWrapper> = withContext(
        Dispatchers.IO) {
        return@withContext client.getHouseActivities(houseId, pageToken, lockIds)
    }

}
