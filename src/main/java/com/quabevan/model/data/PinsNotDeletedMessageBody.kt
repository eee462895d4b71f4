/*
 * Pairs a non-null title and message under the JSON keys title and message.
 */
package com.quabevan.model.data

import com.google.gson.annotations.SerializedName

data class PinsNotDeletedMessageBody(
    @SerializedName(value = "title") var title: String,
    @SerializedName(value = "message") var message: String,
)
