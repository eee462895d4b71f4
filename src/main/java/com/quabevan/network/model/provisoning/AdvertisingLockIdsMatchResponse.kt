/*
 * Holds three non-nullable Boolean flags that Gson reads from the JSON keys named in the
 * annotations.
 */
package com.quabevan.network.model.provisoning

import com.google.gson.annotations.SerializedName

data class AdvertisingLockIdsMatchResponse(
    @SerializedName("matched")
    val matched: Boolean,
    @SerializedName("registered")
    val registered: Boolean,
    @SerializedName("isOwner")
    val isOwner: Boolean
)
