package com.brabefen.luna.windowactuators.model

import com.brabefen.luna.model.User
import com.brabefen.luna.model.schedule.RuleResponse
import com.google.gson.annotations.SerializedName

/** A window actuator system as the server sends it: the hub's registration, its users and their rules. */
data class WindowActuatorSystemResponse(
    @SerializedName("systemID") val systemId: String,
    @SerializedName("houseID") val houseId: String,
    @SerializedName("name") val name: String?,
    @SerializedName("serialNumber") val serialNumber: String?,
    @SerializedName("hubType") val hubType: String?,
    @SerializedName("timeZone") val timeZone: String?,
    @SerializedName("pubsubChannel") val pubSubChannel: String?,
    @SerializedName("ratchet") val ratchet: String?,
    @SerializedName("provisionKey") val provisionKey: String?,
    @SerializedName("users") val users: Map<String, SystemUser>?,
    @SerializedName("invitations") val invitations: List<Invitation>?,
    @SerializedName("rules") val accessRules: Map<String, RuleResponse>?,
) {
    /** A user of the system: who, as owner (superuser) or guest (user), under which rules. */
    class SystemUser : User.UserInfo() {
        @SerializedName("UserType") var UserType: String? = null
        @SerializedName("rules") var rules: List<String> = emptyList()
    }

    /** An invitation not yet taken up: the invitee's identifier and the id of its rule ("always" for none). */
    data class Invitation(
        @SerializedName("identifier") val identifier: String,
        @SerializedName("rule") val rule: String,
    )
}
