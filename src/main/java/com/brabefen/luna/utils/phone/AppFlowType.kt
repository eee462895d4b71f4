package com.brabefen.luna.utils.phone

/** The account flows a phone number is entered in. */
enum class AppFlowType {
    SIGN_IN,
    SIGN_UP,
    FORGOT_PASSWORD,
}
