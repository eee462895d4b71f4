package com.brabefen.luna.model.credential

/** The server's answer to asking for a free credential slot of a user on a lock, with the PIN it made for it. */
data class CreateUserSlotResponse(
    val slot: Int,
    val pin: String? = null,
)
