package com.brabefen.luna.model.deviceResourceModel

import com.google.gson.annotations.SerializedName

/** The server's answer to a lock added to a house: the lock's id. */
data class LockInfoResponse(
    @SerializedName("LockID") val lockID: String?
)
