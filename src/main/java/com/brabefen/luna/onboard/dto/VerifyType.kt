package com.brabefen.luna.onboard.dto

/** Kind of verification the server reports for an account; type is its value in the response. */
enum class VerifyType(val type: String) {
    PHONE("phone")
}
