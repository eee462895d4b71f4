/*
 * Each method runs one device-group endpoint of BrabeFenAPI inside wrap and returns its
 * ApiResponse; adding devices and deleting a rule go one step further into AuResult. The enum
 * arguments of getDualLockGroup are sent as their value text, while setDualLockGroup takes the raw
 * strings. Every call after the first two is keyed by a groupId.
 */
package com.brabefen.luna.ui.settings.dualLock.repository

import com.brabefen.luna.network.http.BrabeFenAPI
import com.brabefen.luna.ui.settings.dualLock.model.DeviceDetailSetInput
import com.brabefen.luna.ui.settings.dualLock.model.DevicesSetInput
import com.brabefen.luna.ui.settings.dualLock.model.DualLockDeviceType
import com.brabefen.luna.ui.settings.dualLock.model.DualLockDevices
import com.brabefen.luna.ui.settings.dualLock.model.DualLockGroup
import com.brabefen.luna.ui.settings.dualLock.model.DualLockGroups
import com.brabefen.luna.ui.settings.dualLock.model.DualLockRule
import com.brabefen.luna.ui.settings.dualLock.model.GroupSetInput
import com.brabefen.luna.ui.settings.dualLock.model.GroupType
import com.brabefen.luna.ui.settings.dualLock.model.RuleDetailSetInput
import com.brabefen.luna.ui.settings.dualLock.model.RulesSetInput
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.toAuResult
import com.google.gson.JsonObject
import com.quabevan.network.ApiResponse
import com.quabevan.network.wrap
import javax.inject.Inject

/**
 * The cloud's device groups that link two locks: the group a primary lock heads, the devices in it and the rules that
 * pass a lock event of one device on to the other.
 */
class DualLockRepository @Inject constructor(private val api: BrabeFenAPI) {

    /** The groups of [groupType] that hold the device [kevoDeviceId]. */
    suspend fun getDualLockGroup(
        kevoDeviceId: String,
        initialDeviceType: DualLockDeviceType,
        groupType: GroupType
    ): ApiResponse<DualLockGroups> =
        wrap { api.getDeviceGroups(kevoDeviceId, initialDeviceType.value, groupType.value) }

    /** Creates a group headed by the primary device [kevoDeviceId]. */
    suspend fun setDualLockGroup(
        kevoDeviceId: String,
        initialDeviceType: String,
        groupType: String
    ): ApiResponse<DualLockGroup> =
        wrap { api.createDeviceGroup(GroupSetInput(kevoDeviceId, initialDeviceType, groupType)) }

    /**
     * Lists the devices linked in the group.
     */
    suspend fun getDualLockDevicesByGroup(groupId: String): ApiResponse<DualLockDevices> =
        wrap { api.getDeviceGroupDevices(groupId) }

    /**
     * The device list goes in a DevicesSetInput body. On failure the response's error is used, or
     * a bare Throwable when it has none, so the failure always holds a Throwable.
     */
    suspend fun setDualLockDevices(groupId: String, devices: List<DeviceDetailSetInput>): AuResult<DualLockDevices> =
        wrap { api.addDeviceGroupDevices(groupId, DevicesSetInput(devices)) }.toAuResult { _, error, _ -> error ?: Throwable() }

    /**
     * Reads the rules of the group.
     */
    suspend fun getDualLockRulesByGroup(groupId: String): ApiResponse<DualLockRule> =
        wrap { api.getDeviceGroupRules(groupId) }

    /**
     * Adds the rules in one RulesSetInput body.
     */
    suspend fun setDualLockRulesByGroup(groupId: String, rules: List<RuleDetailSetInput>): ApiResponse<DualLockRule> =
        wrap { api.addDeviceGroupRules(groupId, RulesSetInput(rules)) }

    /**
     * Removes one rule by ruleId; an empty JsonObject is handed to toAuResult, with the same error
     * fallback as setDualLockDevices.
     */
    suspend fun deleteDualLockRules(groupId: String, ruleId: String): AuResult<JsonObject> =
        wrap { api.deleteDeviceGroupRule(groupId, ruleId) }.toAuResult(JsonObject()) { _, error, _ -> error ?: Throwable() }
}
