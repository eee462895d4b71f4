package com.brabefen.luna.utils

/** Which answers of the server count as a success: any, only one with a body, or only an empty one. */
enum class SuccessDeterminationStrategy {
    ACCEPT_NO_CONTENT,
    EXPECT_CONTENT,
    EXPECT_NO_CONTENT
}
