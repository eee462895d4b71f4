/*
 * Immutable record pairing a user ID and key string with an integer slot.
 */
package com.quabevan.model.data.lock

data class Key(
    val UserID: String,
    val key: String,
    val slot: Int
)
