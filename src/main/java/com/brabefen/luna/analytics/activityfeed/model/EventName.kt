package com.brabefen.luna.analytics.activityfeed.model

/** Names of the activity feed's analytics events. */
enum class EventName(val value: String) {
    ACTIVITY_LOG_PAGE_CLICK_VS_VIDEO("Activity Log Page Click Video"),
}
