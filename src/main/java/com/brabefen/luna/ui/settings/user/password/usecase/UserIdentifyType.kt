package com.brabefen.luna.ui.settings.user.password.usecase

/** Kind of the account's identifier a step works on; value is the name sent to the server. */
enum class UserIdentifyType(val value: String) {
    EMAIL("email"),
    PHONE("phone"),
}
