package com.brabefen.luna.ui.main.house.activityFeed

import com.quabevan.data.ActivityFeedRepo
import com.quabevan.network.AuResult
import com.quabevan.network.BrabeFenRESTClient
import com.quabevan.network.model.EventsWrapper
import javax.inject.Inject

/** A house's activity feed from the cloud, one page at a time. */
class ActivityFeedRepository @Inject constructor(client: BrabeFenRESTClient) {

    private val activityFeedRepo = ActivityFeedRepo(client)

    /**
     * The page of [houseId]'s events that starts at [cursor] (the first page when null);
     * [isMultipleFingerPrintEnable] asks for events of locks with several credentials per user.
     */
    suspend fun fetchActivityFeedList(
        houseId: String,
        cursor: String?,
        isMultipleFingerPrintEnable: Boolean,
    ): AuResult<EventsWrapper> = activityFeedRepo.houseActivities(houseId, cursor, isMultipleFingerPrintEnable)
}
