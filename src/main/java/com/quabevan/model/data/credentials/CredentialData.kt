package com.quabevan.model.data.credentials

import com.quabevan.model.credentials.Credential
import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

/**
 * Credential as exchanged through Gson. userId is read from either "userID" or "id"; if both
 * appear, the later one in the JSON wins, and serialization always writes "userID". The three
 * dates have no defaults, so Kotlin callers must pass them explicitly, even as null.
 */
data class CredentialData(

    @SerializedName("_id") val id: String? = null,

    /**
     * The PIN code for the credential
     */
    @SerializedName("pin") val pin: String? = null,

    /**
     * The slot number for the credential
     */
    @SerializedName("slot") val slot: Int? = null,

    /**
     * The type of the credential
     */
    @SerializedName("type") val type: Credential.Type? = null,

    /**
     * The lock for which the credential is set
     */
    @SerializedName("lockID") val lockId: String? = null,

    /**
     * The user assigned to the credential
     */
    @SerializedName(value = "userID", alternate = ["id"]) val userId: String? = null,

    @SerializedName("callingUserID") val callingUserId: String? = null,

    @SerializedName("createdAt") val createdAt: DateTime?,

    @SerializedName("updatedAt") val updatedAt: DateTime?,

    @SerializedName("loadedDate") val loadedDate: DateTime?,

    /**
     * The first name of the user assigned to the credential
     */
    @SerializedName("firstName") val firstName: String? = null,

    /**
     * The last name of the user assigned to the credential
     */
    @SerializedName("lastName") val lastName: String? = null,

    @SerializedName("state") val state: Credential.State? = null,

    @SerializedName("accessType") val accessType: String? = null,

    @SerializedName("accessTimes") val accessTimes: String? = null,

    @SerializedName("accessRecurrence") val accessRecurrence: String? = null,

    @SerializedName("unverified") val unverified: Boolean? = null,

    @SerializedName("hasRFID2FACode") val hasRFID2FACode: Boolean? = null

)
