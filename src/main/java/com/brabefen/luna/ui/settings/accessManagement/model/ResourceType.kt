package com.brabefen.luna.ui.settings.accessManagement.model

/** The kind of system a user's access is granted to, as the server names it. */
enum class ResourceType(val value: String) {
    Alarm("alarm")
}
