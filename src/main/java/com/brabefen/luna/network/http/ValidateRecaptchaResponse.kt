/*
 * Gson maps a JSON reply's useCaptcha flag and captchaCode string into this immutable value.
 */
package com.brabefen.luna.network.http

import com.google.gson.annotations.SerializedName

data class ValidateRecaptchaResponse (
    @SerializedName("useCaptcha")
    val useCaptcha: Boolean,
    @SerializedName("captchaCode")
    val captchaCode : String
)
