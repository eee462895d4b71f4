package com.brabefen.luna.model.credential

/** The server's answer to creating an unverified (credential-only) user: the user and its slot. */
data class CreateUnverifiedUsersResponse(
    val userId: String,
    val firstName: String?,
    val lastName: String?,
    val slot: Int
)
