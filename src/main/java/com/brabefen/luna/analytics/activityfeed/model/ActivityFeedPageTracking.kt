/*
 * Holds the activity log page's tracking model; its events map has one entry, so logEvent ignores
 * any other id for this page.
 */
package com.brabefen.luna.analytics.activityfeed.model

enum class ActivityFeedPageTracking(val value: ActivityFeedEventModel) {

    ACTIVITY_LOG_PAGE(
        ActivityFeedEventModel(
            pageName = PageName.ACTIVITY_LOG_PAGE,
            pageId = PageId.ACTIVITY_LOG_PAGE,
            events = mapOf(EventId.ACTIVITY_LOG_PAGE_CLICK_VS_VIDEO to EventName.ACTIVITY_LOG_PAGE_CLICK_VS_VIDEO)
        )
    ),
}
