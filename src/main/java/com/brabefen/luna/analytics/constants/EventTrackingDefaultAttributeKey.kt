package com.brabefen.luna.analytics.constants

/** Keys of the attributes that describe the user, app and device, sent with each event. */
enum class EventTrackingDefaultAttributeKey(val value: String) {
    DEFAULT_KEY_USER_ID("user_id"),
    DEFAULT_KEY_INSTALL_ID("install_id"),
    DEFAULT_KEY_START_TIME("start_time"),
    DEFAULT_KEY_SYSTEM_LANGUAGE("system_language"),
    DEFAULT_KEY_SESSION_ID("session_id"),
    DEFAULT_KEY_APP_BRAND("app_brand"),
    DEFAULT_KEY_REGION("region"),
    DEFAULT_KEY_PLATFORM("platform"),
    DEFAULT_KEY_MANUFACTURER("manufacturer"),
    DEFAULT_KEY_PHONE_MODEL("phone_model"),
    DEFAULT_KEY_APP_VERSION("app_version"),
    DEFAULT_KEY_OS_VERSION("os_version"),
    DEFAULT_KEY_CARRIER("carrier"),
    DEFAULT_KEY_TIMESTAMP("timestamp")
}
