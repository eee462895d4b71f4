package com.quabevan.model.data.credentials

import com.quabevan.model.credentials.Credential
import com.quabevan.model.supporting.credentials.StateCommand
import com.quabevan.model.supporting.credentials.StateCommandAction
import com.google.gson.annotations.SerializedName

/**
 * Request body holding the credential fields to update.
 *
 * @property slot String form of the credential slot
 * @property schedule String form of the credential schedule
 * @property accessTimes String form of the times when the credential is valid
 */
data class UpdateCredentialRequestBody(
    @SerializedName("pin")
    val pin: String?,
    @SerializedName("slot")
    val slot: String,
    @SerializedName("type")
    val type: Credential.Type?,
    @SerializedName("action")
    val action: StateCommandAction?,
    @SerializedName("state")
    val state: StateCommand,

    // Optional parameters
    @SerializedName("accessType")
    val accessType: String? = null,
    @SerializedName("schedule")
    val schedule: String? = null,
    @SerializedName("accessTimes")
    val accessTimes: String? = null
)
