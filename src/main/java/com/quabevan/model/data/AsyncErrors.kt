package com.quabevan.model.data

import com.google.gson.annotations.SerializedName

/**
 * This class is a data class representing asynchronous failure data about pins that were not deleted
 */
data class AsyncErrors(
    @SerializedName("pinsNotDeleted")
    var pinsNotDeleted: PinsNotDeletedMessageBody
)
