/*
 * Turns one lock JSON object into a LockEntity for Gson. Plain fields are read with asString,
 * asInt, asBoolean or asDouble, and each is null when its key is missing. Nested objects, maps and
 * lists go back through the JsonDeserializationContext, with a class or a TypeToken, so any
 * adapters registered for those types run. The firmware field follows its own rule. Every value
 * then reaches the LockEntity constructor by name.
 */
package com.quabevan.network.model.lock

import com.quabevan.model.credentials.Credential
import com.quabevan.model.data.RuleScheduleData
import com.quabevan.model.data.credentials.CredentialData
import com.quabevan.network.model.bridge.GetBridgeResponseBody
import com.quabevan.network.model.keypad.KeypadEntity
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

/**
 * Keeps no state between calls. Gson only invokes it once it is registered for LockEntity on a
 * GsonBuilder.
 */
internal class GetLockResponseBodyJsonDeserializer : JsonDeserializer<LockEntity> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): LockEntity {
        // The cast throws ClassCastException when the element is not a JSON object, such as an
        // array or a JSON null. There is no fallback result.
        val jsonObj = json as JsonObject
        // Key lookup is case-sensitive, and the keys mix cases ("LockName", "timeZone",
        // "SerialNumber"), so each string must match the payload exactly. The `?.` guards only a
        // missing key. A key present with JSON null returns JsonNull, whose asString throws
        // UnsupportedOperationException.
        val lockName = jsonObj.get("LockName")?.asString
        // asInt parses a numeric string too, so "3" gives 3. Text such as "abc" throws
        // NumberFormatException.
        val lockType = jsonObj.get("Type")?.asInt
        val created = jsonObj.get("Created")?.asString
        val updated = jsonObj.get("Updated")?.asString
        val lockID = jsonObj.get("LockID")?.asString
        val houseID = jsonObj.get("HouseID")?.asString
        val houseName = jsonObj.get("HouseName")?.asString
        val calibrated = jsonObj.get("Calibrated")?.asBoolean
        val timeZone = jsonObj.get("timeZone")?.asString
        val battery = jsonObj.get("battery")?.asDouble
        val batteryInfo = jsonObj.get("batteryInfo")
        // The nested object is built by whatever adapter the context has for BatteryInfoData,
        // which is the reflective one unless another is registered.
        var batteryInfoData =
            batteryInfo?.let { context.deserialize<BatteryInfoData?>(it, BatteryInfoData::class.java) }
        val batteryWarningPopup = jsonObj.get("batteryWarningPopup")
        var batteryWarningPopupData = batteryWarningPopup?.let {
            context.deserialize<BatteryWarningPopupData?>(
                it,
                BatteryWarningPopupData::class.java
            )
        }
        val hostLockInfo = jsonObj.get("hostLockInfo")
        val hostLockInfoData =
            hostLockInfo?.let { context.deserialize<HostLockInfoData?>(it, HostLockInfoData::class.java) }
        val hostHardwareID = jsonObj.get("hostHardwareID")?.asString
        val supportsEntryCodes = jsonObj.get("supportsEntryCodes")?.asBoolean
        val remoteOperateSecret = jsonObj.get("remoteOperateSecret")?.asString
        val homeKitSetupPayload = jsonObj.get("HomeKitSetupPayload")?.asString
        val skuNumber = jsonObj.get("skuNumber")?.asString
        val macAddress = jsonObj.get("macAddress")?.asString
        val serialNumber = jsonObj.get("SerialNumber")?.asString
        val lockStatus = jsonObj.get("LockStatus")
        val lockStatusData =
            lockStatus?.let { context.deserialize<LockStatus?>(it, LockStatus::class.java) }
        val currentFirmwareVersionJsonElement = jsonObj.get("currentFirmwareVersion")
        // Absent -> null; present but not an object -> empty map
        val currentFirmwareVersion =
            if (currentFirmwareVersionJsonElement != null) {
                if (currentFirmwareVersionJsonElement is JsonObject) {
                    // The `!!` asserts a non-null map for an object input. For example, {"a":"1"}
                    // gives mapOf("a" to "1"), while "1.2" in place of the object takes the else
                    // branch.
                    context.deserialize<Map<String, String>?>(
                        currentFirmwareVersionJsonElement,
                        object : TypeToken<Map<String?, String?>?>() {}.getType()
                    )!!
                } else {
                    emptyMap<String, String>()
                }
            } else {
                null
            }
        val homeKitEnabled = jsonObj.get("homeKitEnabled")?.asBoolean
        val zwaveEnabled = jsonObj.get("zWaveEnabled")?.asBoolean
        val isGalileo = jsonObj.get("isGalileo")?.asBoolean
        val bridge = jsonObj.get("Bridge")
        val bridgeResponse =
            bridge?.let { context.deserialize<GetBridgeResponseBody?>(it, GetBridgeResponseBody::class.java) }
        val offlineKeys = jsonObj.get("OfflineKeys")
        val offlineKeysData = offlineKeys?.let {
            // Each JSON key maps to a list of OfflineKeyData, and the context deserializes every
            // list element.
            context.deserialize<Map<String, List<OfflineKeyData>>?>(
                it,
                object : TypeToken<Map<String?, List<OfflineKeyData?>?>?>() {}.getType()
            )
        }
        val parametersToSet = jsonObj.get("parametersToSet")
        val parametersToSetData = parametersToSet?.let {
            // Values must fit a Long. A number like 30 becomes 30L, and a fraction like 1.5 fails
            // in Gson's long parsing.
            context.deserialize<Map<String, Long>?>(
                it,
                object : TypeToken<Map<String?, Long?>?>() {}.getType()
            )
        }
        val usersJsonElement = jsonObj.get("users")
        val users = usersJsonElement?.let {
            context.deserialize<Map<String, BasicUserInformation>?>(
                it,
                object : TypeToken<Map<String?, BasicUserInformation?>?>() {}.getType()
            )
        }
        val invitations = jsonObj.get("invitations")
        val invitationsData = invitations?.let {
            // "invitations" is read as a JSON array of InvitationData objects, in payload order.
            context.deserialize<List<InvitationData>?>(
                it,
                object : TypeToken<List<InvitationData?>?>() {}.getType()
            )
        }
        val pubSubChannel = jsonObj.get("pubsubChannel")?.asString
        val ruleHash = jsonObj.get("ruleHash")
        val ruleHashData = ruleHash?.let {
            context.deserialize<Map<String, RuleScheduleData.OtherSchedules>?>(
                it,
                object : TypeToken<Map<String?, RuleScheduleData.OtherSchedules?>?>() {}.getType()
            )
        }
        val geoFenceLimits = jsonObj.get("geofenceLimits")
        val geoFenceLimitsData =
            geoFenceLimits?.let {
                context.deserialize<GeofenceLimitsData>(
                    it,
                    GeofenceLimitsData::class.java
                )
            }
        val pins = jsonObj.get("pins")
        val pinsData = pins?.let {
            // The JSON object's string keys are converted to Credential.State values by the
            // context, and each key maps to a list of CredentialData.
            context.deserialize<Map<Credential.State, List<CredentialData>>?>(
                it,
                object : TypeToken<Map<Credential.State?, List<CredentialData?>?>?>() {}.getType()
            )
        }
        // This key ends up in LockEntity as doorAjarTiming, so searching for the JSON name will
        // not find the property.
        val doorStateOpenTimeout = jsonObj.get("doorStateOpenTimeout")?.asInt
        val keypad = jsonObj.get("keypad")
        val keypadData =
            keypad?.let { context.deserialize<KeypadEntity?>(it, KeypadEntity::class.java) }
        val messagingProtocol = jsonObj.get("messagingProtocol")?.asString
        val messagingURL = jsonObj.get("messagingURL")?.asString

        // Several argument names differ from their JSON keys: skuNumber becomes sku,
        // currentFirmwareVersion becomes firmware, Bridge becomes connectedBridge, keypad becomes
        // connectedKeypad. A new JSON field needs both a read above and an argument here, or it is
        // silently dropped.
        return LockEntity(
            lockId=lockID,
            serialNumber=serialNumber,
            macAddress=macAddress,
            lockName=lockName,
            timezone=timeZone,
            lockType=lockType,
            created=created,
            updated=updated,
            houseId=houseID,
            houseName=houseName,
            calibrated=calibrated,
            battery=battery,
            batteryInfoData=batteryInfoData,
            batteryWarningPopup=batteryWarningPopupData,
            hostLockInfo=hostLockInfoData,
            hostHardwareId=hostHardwareID,
            supportsEntryCodes=supportsEntryCodes,
            remoteOperateSecret=remoteOperateSecret,
            homeKitSetupPayload=homeKitSetupPayload,
            sku=skuNumber,
            lockStatus=lockStatusData,
            firmware=currentFirmwareVersion,
            isHomeKitEnabled=homeKitEnabled,
            isZWaveEnabled=zwaveEnabled,
            isGalileo=isGalileo,
            connectedBridge=bridgeResponse,
            offlineKeys=offlineKeysData,
            parametersToSet=parametersToSetData,
            users=users,
            invitations=invitationsData,
            pubsubChannel=pubSubChannel,
            ruleHash=ruleHashData,
            geofenceLimits=geoFenceLimitsData,
            pins=pinsData,
            doorAjarTiming=doorStateOpenTimeout,
            connectedKeypad=keypadData,
            messagingProtocol=messagingProtocol,
            messagingUrl=messagingURL
        )
    }

}
