package com.brabefen.luna.onboard.dto

import com.google.gson.annotations.SerializedName

/**
 * The server's answer to a sign-in or sign-up step: an access token when the account is signed in,
 * or the step token of the next step (code verification, or an identifier for a third-party account).
 */
data class LoginResponse(
    @SerializedName("accessToken") val accessToken: String? = null,
    @SerializedName("stepToken") val stepToken: String = "",
    @SerializedName("needVerify") val needVerify: Boolean = false,
    @SerializedName("needIdentifier") val needIdentifier: Boolean = false,
    @SerializedName("requireReCaptcha") val requireReCaptcha: Boolean = false,
    @SerializedName("verifyTypes") val verifyTypes: List<VerifyTypeValue> = emptyList(),
) {
    /** One way the account can be verified, with the identifiers (phone numbers, emails) it holds. */
    data class VerifyTypeValue(
        @SerializedName("type") val type: String,
        @SerializedName("value") val value: List<String> = emptyList(),
    )
}
