package com.quabevan.model.data

import com.google.gson.annotations.SerializedName

/**
 * This class is a data class representing the payload json of an access token response
 */
internal data class AccessTokenResponse(

    @SerializedName(value = "lockID")
    var lockId: String,

    @SerializedName(value = "accessToken")
    var accessToken: String
)
