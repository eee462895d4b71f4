package com.brabefen.luna.model.country

import com.google.gson.annotations.SerializedName

/** The countries (ISO codes) whose phone numbers each account flow accepts, as the cloud lists them. */
data class CountryCodeResponse(
    @SerializedName("signIn") val signIn: List<String> = emptyList(),
    @SerializedName("signUp") val signUp: List<String> = emptyList(),
    @SerializedName("forgotPassword") val forgotPassword: List<String> = emptyList(),
)
