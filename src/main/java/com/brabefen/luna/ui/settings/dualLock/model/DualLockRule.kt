/*
 * Gson wrapper that reads the JSON array "rules" into ruleList as rule details.
 */
package com.brabefen.luna.ui.settings.dualLock.model

import com.google.gson.annotations.SerializedName

data class DualLockRule(
    @SerializedName(value = "rules") val ruleList: List<DualLockRuleDetail>
)
