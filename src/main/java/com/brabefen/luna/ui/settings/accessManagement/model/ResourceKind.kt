package com.brabefen.luna.ui.settings.accessManagement.model

/** What a granted access is attached to, as the server names it. */
enum class ResourceKind(val value: String) {
    Device("device")
}
