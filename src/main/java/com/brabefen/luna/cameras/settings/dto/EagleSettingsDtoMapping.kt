/*
 * Converts the network settings DTO into the EagleSettings domain model, section by section:
 * device, motion detection, video, notification, detection zones and privacy zones. Nullable enum
 * DTO fields are turned into domain enums by the three small when-based mappers below, and a null
 * source stays null. Any exception thrown while building the model is caught and logged, and the
 * function then returns null. Callers must therefore handle a null result rather than expect an
 * error to propagate.
 */
package com.brabefen.luna.cameras.settings.dto

import com.brabefen.luna.model.doorbell.settings.EagleSettings
import org.slf4j.LoggerFactory

/**
 * Internal, so it is visible across this module; messages are tagged with the EagleSettingsDto
 * class.
 */
internal val logger = LoggerFactory.getLogger(EagleSettingsDto::class.java)

/**
 * Returns null instead of throwing on any Exception; for example, a missing nested section that
 * makes a property access fail leads to the warning and a null result.
 */
fun EagleSettingsDto.toEagleSettings(): EagleSettings? {
    return try {
        EagleSettings(
            device = EagleSettings.Device(
                enabled = deviceDto.enabled,
                speakerVolume = deviceDto.speakerVolume,
                screenBrightness = deviceDto.brightness?.let { it.toLevel() },
                statusLED = deviceDto.statusLEDEnabled?.let { it.toStatusLed() },
                automaticUpdates = deviceDto.automaticUpdates,
                solarPanel = deviceDto.solarPanel

            ),
            motionDetection = EagleSettings.MotionDetection(
                enabled = motionDetectionDto.enabled,
                human = motionDetectionDto.human,
                pet = motionDetectionDto.pet,
                other = motionDetectionDto.other,
                packages = motionDetectionDto.packages,
                vehicle = motionDetectionDto.vehicle,
                sensitivity = motionDetectionDto.sensitivity?.let { it.toLevel() },
                endRecordingOnNoMotion = motionDetectionDto.endRecordingOnNoMotion
            ),
            video = EagleSettings.Video(
                rotate180 = videoDto.rotate180,
                motionRetriggerTime = videoDto.motionRetriggerTime,
                quality = videoDto.videoStreamingQuality?.let { it.toLevel() },
                clipLength = videoDto.clipLength,
                recordSound = videoDto.recordSound,
                nightVisionEnabled = videoDto.nightVisionEnabled,
                nightVisionColored = videoDto.nightVisionColored,
                nightVisionInfraredLED = videoDto.nightVisionInfraredLED,
                watermark = videoDto.watermarkDto?.let { it.toWatermark() }
            ),
            notification = EagleSettings.NotificationSettings(
                motionNotifications = motionNotifications,
                notifyWhenOffline = notifyWhenOffline,
                notificationMode = notificationMode,
                notifyWhenTampered = notifyWhenTampered,
                doorbellNotificationMode = this.doorbellNotificationMode ?: EagleSettings.DoorbellNotificationMode.VIDEO_CALL,
                doorbellButtonNotificationEnabled = this.isDoorbellButtonNotificationEnabled
            ),
            detectionZones = EagleSettings.CameraZone(
                resolution = detectionZones.resolution,
                zones = detectionZones.zones
            ),
            privacyZones = EagleSettings.CameraZone(
                resolution = privacyZones.resolution,
                zones = privacyZones.zones
            )
        )
    } catch (e: Exception) {
        // Logs the whole DTO through its toString together with the exception; the message marks
        // this failure as expected when the input is a /doorbells/mine response.
        logger.warn(
            """Failed to parse EagleSettingsDto: $this, which is expected if trying to parse
            |response from /doorbells/mine
            """.trimMargin(), e
        )
        // The try expression evaluates to this null when construction fails.
        null
    }

}

/**
 * A when expression over an enum must be exhaustive, so adding a LevelDto constant stops
 * compilation until it is mapped here.
 */
internal fun EagleSettingsDto.LevelDto.toLevel(): EagleSettings.Level = when (this) {
    EagleSettingsDto.LevelDto.VERY_HIGH -> EagleSettings.Level.VERY_HIGH
    EagleSettingsDto.LevelDto.HIGH -> EagleSettings.Level.HIGH
    EagleSettingsDto.LevelDto.MEDIUM -> EagleSettings.Level.MEDIUM
    EagleSettingsDto.LevelDto.LOW -> EagleSettings.Level.LOW
    EagleSettingsDto.LevelDto.VERY_LOW -> EagleSettings.Level.VERY_LOW
}

/**
 * The mapping is one-to-one by name; it is used only for the device statusLED field.
 */
internal fun EagleSettingsDto.StatusLedDto.toStatusLed(): EagleSettings.StatusLed = when (this) {
    EagleSettingsDto.StatusLedDto.NIGHT_MODE -> EagleSettings.StatusLed.NIGHT_MODE
    EagleSettingsDto.StatusLedDto.NORMAL -> EagleSettings.StatusLed.NORMAL
    EagleSettingsDto.StatusLedDto.ALWAYS_OFF -> EagleSettings.StatusLed.ALWAYS_OFF
}

/**
 * The mapping is one-to-one by name; it is used only for the video watermark field, and only when
 * that field is non-null.
 */
internal fun EagleSettingsDto.WatermarkDto.toWatermark(): EagleSettings.Watermark = when (this) {
    EagleSettingsDto.WatermarkDto.OFF -> EagleSettings.Watermark.OFF
    EagleSettingsDto.WatermarkDto.TIME -> EagleSettings.Watermark.TIME
    EagleSettingsDto.WatermarkDto.TIME_AND_LOGO -> EagleSettings.Watermark.TIME_AND_LOGO
}
