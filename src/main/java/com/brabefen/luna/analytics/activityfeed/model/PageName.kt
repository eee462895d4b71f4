package com.brabefen.luna.analytics.activityfeed.model

/** Names of the activity feed pages in analytics events. */
enum class PageName(val value: String) {
    ACTIVITY_LOG_PAGE("activity_log_page"),
}
