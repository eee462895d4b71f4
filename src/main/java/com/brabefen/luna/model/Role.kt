package com.brabefen.luna.model

/** The access a user with an account has on a lock. */
enum class Role {
    OWNER,
    GUEST,
}
