package com.brabefen.luna.model.userAccess

import com.google.gson.annotations.SerializedName

/** The server's answer to a new access rule: the rule's id. */
data class RuleIdResponse(
    @SerializedName("ruleID") val ruleId: String?
)
