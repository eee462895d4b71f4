/*
 * Maps the settings JSON of an eagle camera or doorbell to and from a tree of Gson-annotated DTOs
 * and enums, using the shared Gson instance for both directions. fromJson builds the outer object
 * and its nested device, motion detection, video and zone objects, and toJson turns it back into a
 * JsonObject with the same serialized keys. notificationSettings gathers the top-level
 * notification flags into a NotificationDto. Parse and serialize failures are logged and come back
 * as null, so callers must handle null rather than exceptions.
 */
package com.brabefen.luna.cameras.settings.dto

import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields by reflection, so the non-null Kotlin types are not checked against the
 * JSON. With VALID_DUMMY_DATA, "type", "notify_tamper" and "doorbell_button_notification_mode" are
 * absent, so those fields keep their JVM defaults (null or false).
 */
data class EagleSettingsDto(
    @SerializedName(value = "type")
    val type: String?,
    @SerializedName(value = "device")
    val deviceDto: DeviceDto,
    @SerializedName(value = "motionDetection")
    val motionDetectionDto: MotionDetectionDto,
    @SerializedName(value = "video")
    val videoDto: VideoDto,
    @SerializedName(value = "motion_notifications")
    val motionNotifications: Boolean,
    @SerializedName(value = "notify_when_offline")
    val notifyWhenOffline: Boolean,
    @SerializedName(value = "notification_mode")
    val notificationMode: EagleSettings.NotificationMode,
    @SerializedName(value = "privacyZones")
    val privacyZones: CameraZoneDto,
    @SerializedName(value = "detectionZones")
    val detectionZones: CameraZoneDto,
    @SerializedName(value = "notify_tamper")
    val notifyWhenTampered: Boolean,
    @SerializedName(value = "doorbell_button_notification_mode")
    val doorbellNotificationMode: EagleSettings.DoorbellNotificationMode?,
    @SerializedName(value = "buttonpush_notifications")
    val isDoorbellButtonNotificationEnabled: Boolean?,
) {
    fun toJson(): JsonObject? = try {
            GsonSingleton.get().toJsonTree(this).asJsonObject;
    } catch (exception: Exception) {
        logger.error("Failed to serialize EagleSettingsDto as JsonObject", exception)
        null
    }

    /**
     * A computed getter with no backing field, so it never appears in toJson output and is rebuilt
     * from the current fields on each access. Arguments are passed by position, so
     * motionNotifications becomes NotificationDto.enabled.
     */
    val notificationSettings: NotificationDto get() =
        NotificationDto(
            notifyWhenOffline,
            motionNotifications,
            notificationMode,
            notifyWhenTampered,
            doorbellNotificationMode,
            isDoorbellButtonNotificationEnabled
        )

    /**
     * Every field is nullable, so a key missing from the device object comes back as null rather
     * than failing the parse.
     */
    data class DeviceDto(
        @SerializedName(value = "enabled")
        val enabled: Boolean?,

        @SerializedName(value = "speakerVolume")
        val speakerVolume: Int?,

        @SerializedName(value = "brightness")
        val brightness: LevelDto?,

        @SerializedName(value = "statusLEDEnabled")
        val statusLEDEnabled: StatusLedDto?,

        @SerializedName(value = "automaticUpdates")
        val automaticUpdates: Boolean?,

        @SerializedName(value = "solarPanel")
        val solarPanel: Boolean?
    )

    /**
     * Shared by brightness, motion sensitivity and streaming quality. Gson's enum handling maps a
     * string that matches none of these serialized names to null instead of throwing.
     */
    enum class LevelDto {
        @SerializedName(value = "very_high")
        VERY_HIGH,
        @SerializedName(value = "high")
        HIGH,
        @SerializedName(value = "medium")
        MEDIUM,
        @SerializedName(value = "low")
        LOW,
        @SerializedName(value = "very_low")
        VERY_LOW,
    }

    /**
     * The JSON names differ from the constants: "nightmode" maps to NIGHT_MODE and "off" maps to
     * ALWAYS_OFF.
     */
    enum class StatusLedDto {
        @SerializedName(value = "nightmode")
        NIGHT_MODE,
        @SerializedName(value = "normal")
        NORMAL,
        @SerializedName(value = "off")
        ALWAYS_OFF,
    }

    /**
     * The field packages reads and writes the JSON key "package".
     */
    data class MotionDetectionDto(
        @SerializedName(value = "enabled")
        val enabled: Boolean?,

        @SerializedName(value = "human")
        val human: Boolean?,

        @SerializedName(value = "pet")
        val pet: Boolean?,

        @SerializedName(value = "other")
        val other: Boolean?,

        @SerializedName(value = "package")
        val packages: Boolean?,

        @SerializedName(value = "vehicle")
        val vehicle: Boolean?,

        @SerializedName(value = "sensitivity")
        val sensitivity: LevelDto?,

        @SerializedName(value = "endRecordingOnNoMotion")
        val endRecordingOnNoMotion: Boolean?
    ) {

        /**
         * Derives the master switch from the five category flags, treating null as false; other
         * fields are copied unchanged. With VALID_DUMMY_DATA, human, pet, package and vehicle are
         * false and "other" is absent (null), so enabled goes from true to false.
         */
        fun withGlobalMotionSetting(): MotionDetectionDto =
            copy(enabled = human == true || other == true || pet == true || vehicle == true || packages == true)
    }

    /**
     * Both lists are declared non-null but are filled only from the JSON. The sample data has
     * resolution [9, 13] and an empty zones list.
     */
    data class CameraZoneDto(
        @SerializedName(value = "resolution")
        val resolution: List<Int>,
        @SerializedName(value = "zones")
        val zones: List<Int>
    )

    /**
     * The sample's "whiteLEDEnabled" key has no field here, so Gson skips it on parse and toJson
     * never writes it.
     */
    data class VideoDto(
        @SerializedName(value = "rotate180")
        val rotate180: Boolean?,

        @SerializedName(value = "motionRetriggerTime")
        val motionRetriggerTime: Int?,

        @SerializedName(value = "videoStreamingQuality")
        val videoStreamingQuality: LevelDto?,

        @SerializedName(value = "clipLength")
        val clipLength: Int?,

        @SerializedName(value = "recordSound")
        val recordSound: Boolean?,

        @SerializedName(value = "watermark")
        val watermarkDto: WatermarkDto?,

        @SerializedName(value = "nightVisionEnabled")
        val nightVisionEnabled: Boolean?,

        @SerializedName(value = "nightVisionInfraredLED")
        val nightVisionInfraredLED: Boolean?,

        @SerializedName(value = "nightVisionColored")
        val nightVisionColored: Boolean?,
    )

    /**
     * Reuses the outer object's notification keys, so serializing it gives the same names the
     * settings JSON uses. motion_notifications lands in enabled.
     */
    data class NotificationDto(
        @SerializedName(value = "notify_when_offline")
        val notifyWhenOffline: Boolean,
        @SerializedName(value = "motion_notifications")
        val enabled: Boolean,
        @SerializedName(value = "notification_mode")
        val notificationMode: EagleSettings.NotificationMode,
        @SerializedName(value = "notify_tamper")
        val notifyWhenTampered: Boolean,
        @SerializedName(value = "doorbell_button_notification_mode")
        val doorbellNotificationMode: EagleSettings.DoorbellNotificationMode?,
        @SerializedName(value = "buttonpush_notifications")
        val isDoorbellButtonNotificationEnabled: Boolean?
    )

    /**
     * "time_logo" maps to TIME_AND_LOGO; the other two names match their constants directly.
     */
    enum class WatermarkDto {
        @SerializedName(value = "off")
        OFF,
        @SerializedName(value = "time")
        TIME,
        @SerializedName(value = "time_logo")
        TIME_AND_LOGO,
    }

    /**
     * Holds the sample payload and the parse entry point, so both are reachable without an
     * instance.
     */
    companion object {
        /**
         * Sample settings JSON as a string. Parsing it needs a JsonObject first, because fromJson
         * does not accept a string. Keys without a field (buttonpush_notifications_partners,
         * whiteLEDEnabled) are ignored on parse. Fields with no key, such as solarPanel,
         * automaticUpdates and motionDetection.other, stay null.
         */
        const val VALID_DUMMY_DATA = "{\n" +
                "                \"device\": {\n" +
                "                    \"enabled\": true,\n" +
                "                    \"speakerVolume\": 5,\n" +
                "                    \"brightness\": \"medium\",\n" +
                "                    \"statusLEDEnabled\": \"normal\"\n" +
                "                },\n" +
                "                \"motionDetection\": {\n" +
                "                    \"enabled\": true,\n" +
                "                    \"human\": false,\n" +
                "                    \"pet\": false,\n" +
                "                    \"package\": false,\n" +
                "                    \"vehicle\": false,\n" +
                "                    \"sensitivity\": \"medium\",\n" +
                "                    \"endRecordingOnNoMotion\": false\n" +
                "                },\n" +
                "                \"video\": {\n" +
                "                    \"rotate180\": false,\n" +
                "                    \"motionRetriggerTime\": 0,\n" +
                "                    \"videoStreamingQuality\": \"high\",\n" +
                "                    \"clipLength\": 10,\n" +
                "                    \"recordSound\": true,\n" +
                "                    \"watermark\": \"time_logo\",\n" +
                "                    \"nightVisionEnabled\": true,\n" +
                "                    \"nightVisionColored\": false,\n" +
                "                    \"nightVisionInfraredLED\": true,\n" +
                "                    \"whiteLEDEnabled\": false\n" +
                "                },\n" +
                "                \"buttonpush_notifications\": true,\n" +
                "                \"motion_notifications\": true,\n" +
                "                \"notify_when_offline\": false,\n" +
                "                \"buttonpush_notifications_partners\": false,\n" +
                "                \"detectionZones\": {\n" +
                "                    \"resolution\": [\n" +
                "                        9,\n" +
                "                        13\n" +
                "                    ],\n" +
                "                    \"zones\": []\n" +
                "                },\n" +
                "                \"privacyZones\": {\n" +
                "                    \"resolution\": [\n" +
                "                        9,\n" +
                "                        13\n" +
                "                    ],\n" +
                "                    \"zones\": []\n" +
                "                },\n" +
                "                \"motion_notifications\": true,\n" +
                "                \"notify_when_offline\": false,\n" +
                "                \"notification_mode\": \"normal\"\n" +
                "    }"

        /**
         * A null settings argument makes Gson return null without parsing. Type mismatches, such
         * as a string where a boolean is expected, throw inside Gson and are logged here. Both
         * cases give callers the same null result.
         */
        fun fromJson(settings: JsonObject?): EagleSettingsDto? {
            return try {
                GsonSingleton.get().fromJson(settings, EagleSettingsDto::class.java)
            } catch (e: Exception) {
                logger.error("Failed to parse EagleSettingsDto from json", e)
                null
            }
        }

    }
}
