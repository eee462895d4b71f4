package com.brabefen.luna.analytics.activityfeed.model

/** The scenario attribute of the activity feed's analytics events. */
enum class Scenario(val value: String) {
    ACTIVITY_LOG_PAGE("activity_log"),
}
