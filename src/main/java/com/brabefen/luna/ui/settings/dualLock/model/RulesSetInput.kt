/*
 * Wraps rule inputs, serialized under the JSON key rules, not ruleList.
 */
package com.brabefen.luna.ui.settings.dualLock.model

import com.google.gson.annotations.SerializedName

data class RulesSetInput(
    @SerializedName("rules")
    val ruleList: List<RuleDetailSetInput>
)
