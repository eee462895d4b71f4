package com.brabefen.luna.constants

/** A user's access to a device, by the level name the cloud uses. */
enum class UserAccessLevel(val level: String) {
    OWNER("superuser"),
    GUEST("user"),
}
