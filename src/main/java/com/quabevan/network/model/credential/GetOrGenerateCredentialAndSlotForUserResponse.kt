/*
 * Gson fills this immutable value from a JSON reply's "pin" string and "slot" integer.
 */
package com.quabevan.network.model.credential

import com.google.gson.annotations.SerializedName

data class GetOrGenerateCredentialAndSlotForUserResponse(
    @SerializedName("pin") val pin: String,
    @SerializedName("slot") val slot: Int
)
