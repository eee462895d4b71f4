package com.brabefen.luna.analytics.activityfeed.model

/** A page of the activity feed with the events that may be logged on it and their names. */
class ActivityFeedEventModel(
    val pageName: PageName,
    val pageId: PageId,
    val events: Map<EventId, EventName>,
)
