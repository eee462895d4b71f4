/*
 * Pairs each lock action with its string key, which Event.getByKey matches exactly, falling back
 * to UNKNOWN when nothing matches.
 */
package com.quabevan.network.model

enum class EventAction(val key: String) {
    APP_UNLOCK("ble_unlock"),
    APP_LOCK("ble_lock"),
    MANUAL_UNLOCK("manual_unlock"),
    MANUAL_LOCK("manual_lock"),
    KEYPAD_UNLOCK("pin_unlock"),
    ADD_PIN("pin_added"),
    REMOVE_PIN("pin_removed"),
    INVALID_PIN("pin_invalid"),
    ADD_USER("lock_user_add"),
    REMOVE_USER("lock_user_remove"),
    CHANGE_ROLE("user_privilege_change"),
    UNKNOWN("unknown")
}
