package com.brabefen.luna.analytics.activityfeed.model

/** Ids of the activity feed's analytics events. */
enum class EventId(val value: String) {
    ACTIVITY_LOG_PAGE_CLICK_VS_VIDEO("activity_log_page_click_vs_video"),
}
