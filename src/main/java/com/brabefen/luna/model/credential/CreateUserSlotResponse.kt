package com.brabefen.luna.model.credential

/** The server's answer to asking for a free credential slot of a user on a lock. */
data class CreateUserSlotResponse(
    val slot: Int
)
