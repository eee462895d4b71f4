/*
 * Builds a user's rule model from HouseUserRulesData by converting each schedule list into Rule
 * objects, or from an alarm schedule alone with the three lists left empty. A null input list
 * becomes a shared empty list, so the list fields are never null. The JSON key for each field
 * comes from its SerializedName annotation.
 */
package com.quabevan.network.model

import com.quabevan.model.credentials.Credential
import com.quabevan.model.data.HouseUserRulesData
import com.quabevan.model.data.RuleScheduleData
import com.quabevan.model.supporting.credentials.schedule.Rule
import com.google.gson.annotations.SerializedName

data class HouseUserRules(
    @SerializedName("lockPinCredentialsSchedule")
    val lockPinCredentialsSchedule: List<Rule>,
    @SerializedName("waSystemSchedules")
    val waSystemSchedules: List<Rule>,
    @SerializedName("alarmSchedule")
    val alarmSchedules: RuleScheduleData.AlarmSchedule?,
    @SerializedName("otherSchedules")
    val otherSchedules: List<Rule>,
) {
    private companion object {
        /**
         * Shared immutable default returned whenever an input list is null.
         */
        private val EMPTY_RULES_LIST = listOf<Rule>()

        // Drops "always" credentials unless they are being deleted
        private fun validateAndSiftCredential(rules: List<RuleScheduleData.LockPinCredentialSchedules>?): List<Rule> =
            rules?.filterNot{ it.accessType == "always" && it.state != Credential.State.DELETING }
                ?.map { Rule.fromCredentialSchedules(it) } ?: EMPTY_RULES_LIST

        /**
         * Wa-system schedules go through the same Rule.fromOtherSchedule conversion as
         * otherSchedules, with no filtering.
         */
        private fun validateAndSiftWindowSystem(rules: List<RuleScheduleData.OtherSchedules>?): List<Rule> =
            rules?.map { Rule.fromOtherSchedule(it) } ?: EMPTY_RULES_LIST

        private fun validateAndSiftOther(rules: List<RuleScheduleData.OtherSchedules>?): List<Rule> =
            rules?.map { Rule.fromOtherSchedule(it) } ?: EMPTY_RULES_LIST
    }

    /**
     * The alarm schedule is kept as given, possibly null, while the three lists are converted.
     */
    constructor(rules: HouseUserRulesData) : this(
        lockPinCredentialsSchedule = validateAndSiftCredential(rules.lockPinCredentialsSchedule),
        waSystemSchedules = validateAndSiftWindowSystem(rules.waSystemSchedules),
        alarmSchedules = rules.alarmSchedules,
        otherSchedules = validateAndSiftOther(rules.otherSchedules),
    )

    /**
     * For an alarm-only user; for example, a null argument leaves all four fields empty or null.
     */
    constructor(alarmRulesData: RuleScheduleData.AlarmSchedule?) : this(
        lockPinCredentialsSchedule = EMPTY_RULES_LIST,
        waSystemSchedules = EMPTY_RULES_LIST,
        alarmSchedules = alarmRulesData,
        otherSchedules = EMPTY_RULES_LIST,
    )
}
