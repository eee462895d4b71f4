package com.brabefen.luna.datastore

/** The kinds of push token whose digest is kept. */
enum class TokenType {
    FCM
}
