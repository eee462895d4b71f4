/*
 * Gson maps the JSON of house integrations into these types, and the same event and action types
 * form the request body when an integration is created or updated.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

/**
 * A house integration: when the event happens on one device, the action runs on others.
 */
data class IntegrationsDto(
    @SerializedName("alarmIntegrationID") val alarmIntegrationId: String,
    @SerializedName("houseID") val houseId: String,
    @SerializedName("event") val event: IntegrationEvent,
    @SerializedName("action") val action: IntegrationAction,
) {
    /**
     * The id is read through this alias, which returns the value Gson filled from the JSON key
     * "alarmIntegrationID".
     */
    val id: String
        get() = alarmIntegrationId
}

data class IntegrationEvent(
    @SerializedName("type") val name: String,
    @SerializedName("deviceID") val deviceId: String? = null,
    @SerializedName("lockID") val lockId: String? = null,
    @SerializedName("userIDs") val userIds: List<String>? = null,
) {
    /**
     * Returns name, which Gson fills from the JSON key "type", so name and type always hold the
     * same text.
     */
    val type: String
        get() = name
}

data class IntegrationAction(
    @SerializedName("type") val name: String,
    @SerializedName("deviceIDs") val deviceIds: List<String>,
    @SerializedName("alarmID") val alarmId: String? = null,
    @SerializedName("armState") val armState: String? = null,
) {
    /**
     * Returns name, which holds the JSON "type" key, the same as IntegrationEvent.type.
     */
    val type: String
        get() = name
}

/**
 * Carries no integration or house id, because AlarmRepository passes them to create and update as
 * separate arguments.
 */
data class IntegrationRequest(
    @SerializedName("event") val event: IntegrationEvent,
    @SerializedName("action") val action: IntegrationAction,
)
