/*
 * Screen analytics event names, each carrying the string sent as its value, with a view entry and
 * a matching duration entry for each screen.
 */
package com.brabefen.luna.analytics.screen

/**
 * Screen Analytics Event
 *
 * "homeDashboard",
 * "homeDashboardDuration",
 * "lockUnlockPage"
 * "lockUnlockPageDuration",
 * "activityLogPage",
 * "activityLogPageDuration",
 * "sideBar",
 * "sideBarDuration"
 * */
enum class ScreenAnalyticEvent(val value: String) {
    /**
     * name() and value differ, for example HOME_DASHBOARD against homeDashboard, so code that
     * needs the sent string must read value.
     */
    HOME_DASHBOARD("homeDashboard"),
    HOME_DASHBOARD_DURATION("homeDashboardDuration"),
    LOCK_UNLOCK_PAGE("lockUnlockPage"),
    LOCK_UNLOCK_PAGE_DURATION("lockUnlockPageDuration"),
    ACTIVITY_LOG_PAGE("activityLogPage"),
    ACTIVITY_LOG_PAGE_DURATION("activityLogPageDuration"),
    SIDEBAR("sideBar"),
    SIDEBAR_DURATION("sideBarDuration")
}
