package com.brabefen.luna.analytics.registration.model

/** The flow a sign-up event belongs to, sent as its scenario. */
enum class SCENARIO(val value: String) {
    THIRD_PARTY("Third Party"),
}
