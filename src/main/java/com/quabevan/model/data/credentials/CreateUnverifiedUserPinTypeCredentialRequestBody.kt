/*
 * Holds the fields Gson serializes under the lockID, firstName, lastName and phone keys; only
 * lockId cannot be null.
 */
package com.quabevan.model.data.credentials

import com.google.gson.annotations.SerializedName

data class CreateUnverifiedUserPinTypeCredentialRequestBody(
    @SerializedName("lockID")
    val lockId: String,
    @SerializedName("firstName")
    val firstName: String?,
    @SerializedName("lastName")
    val lastName: String?,
    @SerializedName("phone")
    val phone: String?
)
