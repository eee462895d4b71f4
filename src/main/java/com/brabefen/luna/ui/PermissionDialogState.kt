package com.brabefen.luna.ui

/** What a permission's dialog shows: nothing, the request for the permission, or the way to the app's settings. */
enum class PermissionDialogState {
    NONE,
    REQUEST,
    OPEN_SETTING,
}
