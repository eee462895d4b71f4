package com.brabefen.luna.analytics.constants

/** Keys of the attributes every tracked event carries: what happened, and on which page. */
enum class EventTrackingAttributeKey(val value: String) {
    EVENT_ID_KEY("event_id"),
    EVENT_NAME_KEY("event_name"),
    PAGE_ID_KEY("page_id"),
    PAGE_NAME_KEY("page_name"),
    SCENARIO_KEY("scenario")
}
