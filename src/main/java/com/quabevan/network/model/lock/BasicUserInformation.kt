package com.quabevan.network.model.lock

import com.quabevan.network.model.RemoteImageProperties
import com.google.gson.annotations.SerializedName

/**
 * Basic information about a lock user.
 */
data class BasicUserInformation(@SerializedName("UserType") val userType: String?,
                                @SerializedName("rules") val rules: List<String>?,
                                @SerializedName("FirstName") val firstName: String?,
                                @SerializedName("LastName") val lastName: String?,
                                @SerializedName("identifiers") val identifiers: List<String>?,
                                @SerializedName("imageInfo") val imageInfo: Map<String, RemoteImageProperties>?)
