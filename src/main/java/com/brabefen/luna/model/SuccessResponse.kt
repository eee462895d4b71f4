package com.brabefen.luna.model

import com.google.gson.annotations.SerializedName

/** The body of a cloud call that only reports whether it worked, with a message when it did not. */
data class SuccessResponse(
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("message") val message: String? = null
) {
    /** An answer without the flag counts as success: the call itself returned normally. */
    fun responseSuccess(): Boolean = success != false
}
