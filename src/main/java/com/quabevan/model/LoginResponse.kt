/*
 * Holds a login reply as Gson reads it from JSON: identifiers, verified and present flags for each
 * credential kind, lockout state, contact lists, expiry and an access token. Each property takes
 * its JSON key from SerializedName, so "LastName" and "exp" fill lastName and expTime.
 */
package com.quabevan.model

import com.google.gson.annotations.SerializedName

/**
 * Because this is a data class, equals and hashCode compare the email and phone arrays by
 * reference, not by their contents.
 */
data class LoginResponse(
    @SerializedName("installId") val installId: String,
    @SerializedName("applicationId") val applicationId: String,
    @SerializedName("userId") val userId: String,
    @SerializedName("vInstallId") val vInstallId: Boolean,
    @SerializedName("vPassword") val vPassword: Boolean,
    @SerializedName("vEmail") val vEmail: Boolean,
    @SerializedName("vPhone") val vPhone: Boolean,
    // Has credentials
    @SerializedName("hasInstallId") val hasInstallId: Boolean,
    @SerializedName("hasPassword") val hasPassword: Boolean,
    @SerializedName("hasEmail") val hasEmail: Boolean,
    @SerializedName("hasPhone") val hasPhone: Boolean,
    @SerializedName("isLockedOut") val isLockedOut: Boolean,
    @SerializedName("email") val email: Array<String>,
    @SerializedName("phone") val phone: Array<String>,
    @SerializedName("expiresAt") val expiresAt: String,
    @SerializedName("LastName") val lastName: String,
    @SerializedName("FirstName") val firstName: String,
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("exp") val expTime: String,
)
