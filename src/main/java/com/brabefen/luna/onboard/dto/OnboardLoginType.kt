package com.brabefen.luna.onboard.dto

/** How the user signs in: phone and password, or a partner account's credential. */
sealed class OnboardLoginType {
    data class Phone(val countryCodeValue: String, val phoneNumberValue: String, val passwordValue: String) : OnboardLoginType()

    /** type is the partner's name, sent as the identifier of a social sign-in. */
    data class Google(val type: String, val credential: String) : OnboardLoginType() {
        val identifierType = IdentifierType.SOCIAL
        val identifier: String get() = type
    }

    data class Wechat(val type: String, val credential: String) : OnboardLoginType() {
        val identifierType = IdentifierType.SOCIAL
        val identifier: String get() = type
    }
}
