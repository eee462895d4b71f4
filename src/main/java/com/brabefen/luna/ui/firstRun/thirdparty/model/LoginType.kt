package com.brabefen.luna.ui.firstRun.thirdparty.model

/** How an account signs in; value is the platform name the server and the web pages use. */
enum class LoginType(val value: String) {
    PHONE("phone"),
    EMAIL("email"),
    GOOGLE("google"),
    APPLE("apple"),
    WECHAT("wechat")
}
