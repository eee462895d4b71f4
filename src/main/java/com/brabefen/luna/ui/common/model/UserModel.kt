package com.brabefen.luna.ui.common.model

/**
 * A user offered as an owner during a device's setup: [id] is the user's best identifier, [avatarUrl] the
 * thumbnail (null when the user has none).
 */
data class UserModel(
    val id: String,
    val firstName: String,
    val lastName: String,
    val avatarUrl: String?,
) {
    val fullName: String
        get() = "$firstName $lastName".trim()
}
