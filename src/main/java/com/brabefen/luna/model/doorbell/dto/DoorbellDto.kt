/*
 * Describes the JSON a doorbell or camera comes in as, for Gson to fill field by field through the
 * SerializedName keys. Settings and telemetry stay raw JsonObject trees, while users, invitations
 * and the recent image are read into the app's own types. Unsupported settings come as key and
 * reason pairs whose wire strings Gson maps onto the enum constants below.
 */
package com.brabefen.luna.model.doorbell.dto

import com.brabefen.luna.model.Invitation
import com.brabefen.luna.model.User
import com.brabefen.luna.model.doorbell.Doorbell
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** A doorbell or camera as the cloud describes it; Doorbell is built from it. */
data class DoorbellDto(
    @SerializedName("serialNumber") val serialNumber: String,
    @SerializedName("doorbellID") val doorbellID: String?,
    @SerializedName("firmwareVersion") val firmwareVersion: String?,
    @SerializedName("settings") val settings: JsonObject? = null,
    @SerializedName("HouseName") val houseName: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("telemetry") val telemetry: JsonObject? = null,
    @SerializedName("recentImage") val recentImage: Doorbell.RecentImage? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("unsupportedSettings") val unsupportedSettings: List<UnsupportedSetting>? = null,
    @SerializedName("users") val users: MutableMap<String, User.UserInfo>? = null,
    @SerializedName("HouseID") val houseID: String? = null,
    @SerializedName("LocationName") val locationName: String? = null,
    @SerializedName("bridgeID") val bridgeID: String? = null,
    @SerializedName("LockID") val lockID: String? = null,
    @SerializedName("pubsubChannel") val pubsubChannel: String? = null,
    @SerializedName("messagingProtocol") val messagingProtocol: String? = null,
    @SerializedName("messagingURL") val messagingURL: String? = null,
    @SerializedName("kinesisChannelArn") val kinesisChannelArn: String? = null,
    @SerializedName("contentToken") val contentToken: String? = null,
    @SerializedName("invitations") val invitations: List<Invitation>? = null,
) {

    /** A setting the camera can't use, and why (e.g. it needs a subscription). */
    data class UnsupportedSetting(
        @SerializedName("key") val key: UnsupportedKey?,
        @SerializedName("reason") val reason: UnsupportedReason?,
    ) {
        /**
         * Each key is a setting's dotted path on the wire, so "motionDetection.pet" reads as
         * MOTION_DETECTION_PET. Gson's enum adapter turns a string that matches no listed name
         * into null, so an unlisted setting gives an UnsupportedSetting with a null key.
         */
        enum class UnsupportedKey {
            @SerializedName("motionDetection.pet")
            MOTION_DETECTION_PET,

            @SerializedName("motionDetection.package")
            MOTION_DETECTION_PACKAGE,

            @SerializedName("motionDetection.vehicle")
            MOTION_DETECTION_VEHICLE,
        }

        /**
         * Only one reason is known. Any other reason string reads as a null reason.
         */
        enum class UnsupportedReason {
            @SerializedName("subscription_feature")
            SUBSCRIPTION_FEATURE,
        }
    }
}
