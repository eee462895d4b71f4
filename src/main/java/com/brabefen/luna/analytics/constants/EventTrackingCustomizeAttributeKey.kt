package com.brabefen.luna.analytics.constants

/** Keys of the attributes an event adds for itself. */
enum class EventTrackingCustomizeAttributeKey(val value: String) {
    BUTTON_NAME("button_name"),
    DESCRIPTION_TEXT("description_text"),
    DEVICE_NAME("device_name"),
    DURATION("duration"),
    FLOW_ID("flow_id"),
    LOADING_STATE("loading_state"),
    SERIAL_NUMBER("serial_number"),
    STATUS("status")
}
