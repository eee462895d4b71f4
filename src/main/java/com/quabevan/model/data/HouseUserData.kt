/*
 * Maps a house user's JSON fields, including nested rule data, and exposes identifier as
 * rawIdentifier with empty strings treated as absent.
 */
package com.quabevan.model.data

import com.google.gson.annotations.SerializedName

internal data class HouseUserData(

    @SerializedName(value = "userID")
    val userID: String?,

    @SerializedName(value = "userName")
    val userName: String?,

    @SerializedName(value = "avatarImage")
    val avatarImage: String?,

    @SerializedName(value = "credentialIconUrls")
    val credentialIconUrls: List<String>,

    @SerializedName(value = "rule")
    val rules: HouseUserRulesData,

    @SerializedName(value = "identifier")
    val rawIdentifier: String?,

    @SerializedName(value = "invitationIDs")
    val invitationIDs: List<String>?,

    @SerializedName(value = "deviceCount")
    val deviceCount: Int?
) {
    /**
     * A missing or empty rawIdentifier both yield null, so callers need only a null check.
     */
    val identifier: String?
        get() = rawIdentifier
            ?.takeIf { it.isNotEmpty() }
}
