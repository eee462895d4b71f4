package com.brabefen.luna.analytics.activityfeed.model

/** Ids of the activity feed pages in analytics events. */
enum class PageId(val value: String) {
    ACTIVITY_LOG_PAGE("activity_log_page"),
}
