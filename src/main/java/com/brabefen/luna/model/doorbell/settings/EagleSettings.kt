package com.brabefen.luna.model.doorbell.settings

import com.brabefen.luna.R
import com.brabefen.luna.cameras.settings.dto.EagleSettingsDto
import com.brabefen.luna.model.doorbell.Doorbell
import com.google.gson.annotations.SerializedName

/**
 * A camera's or doorbell's settings as the app shows and edits them: the device itself, motion
 * detection, video, notifications and the detection and privacy zones. A null value is a setting
 * the device did not report.
 */
data class EagleSettings(
    val device: Device,
    val motionDetection: MotionDetection,
    val video: Video,
    val notification: NotificationSettings,
    val detectionZones: CameraZone,
    val privacyZones: CameraZone,
) {

    /** The label of the status light's setting; one not reported reads as normal. */
    val statusLedStringResourceId: Int
        get() = when (device.statusLED) {
            StatusLed.NIGHT_MODE -> R.string.camera_status_led_night_mode
            StatusLed.ALWAYS_OFF -> R.string.camera_status_led_always_off
            StatusLed.NORMAL, null -> R.string.camera_status_led_normal
        }

    /** These settings as the cloud keeps them for a camera of [cameraType] (the reverse of the DTO's toEagleSettings). */
    fun asDto(cameraType: Doorbell.CameraType): EagleSettingsDto = EagleSettingsDto(
        type = cameraType.name,
        deviceDto = EagleSettingsDto.DeviceDto(
            device.enabled, device.speakerVolume, device.screenBrightness?.let { EagleSettingsDto.LevelDto.valueOf(it.name) },
            device.statusLED?.let { EagleSettingsDto.StatusLedDto.valueOf(it.name) }, device.automaticUpdates, device.solarPanel
        ),
        motionDetectionDto = with(motionDetection) {
            EagleSettingsDto.MotionDetectionDto(
                enabled, human, pet, other, packages, vehicle, sensitivity?.let { EagleSettingsDto.LevelDto.valueOf(it.name) },
                endRecordingOnNoMotion
            )
        },
        videoDto = with(video) {
            EagleSettingsDto.VideoDto(
                rotate180, motionRetriggerTime, quality?.let { EagleSettingsDto.LevelDto.valueOf(it.name) }, clipLength, recordSound,
                watermark?.let { EagleSettingsDto.WatermarkDto.valueOf(it.name) }, nightVisionEnabled, nightVisionInfraredLED,
                nightVisionColored
            )
        },
        motionNotifications = notification.motionNotifications,
        notifyWhenOffline = notification.notifyWhenOffline,
        notificationMode = notification.notificationMode,
        privacyZones = EagleSettingsDto.CameraZoneDto(privacyZones.resolution, privacyZones.zones),
        detectionZones = EagleSettingsDto.CameraZoneDto(detectionZones.resolution, detectionZones.zones),
        notifyWhenTampered = notification.notifyWhenTampered,
        doorbellNotificationMode = notification.doorbellNotificationMode,
        isDoorbellButtonNotificationEnabled = notification.doorbellButtonNotificationEnabled,
    )

    data class Device(
        val enabled: Boolean?,
        val speakerVolume: Int?,
        val screenBrightness: Level?,
        val statusLED: StatusLed?,
        val automaticUpdates: Boolean?,
        val solarPanel: Boolean?,
    )

    data class MotionDetection(
        val enabled: Boolean?,
        val human: Boolean?,
        val pet: Boolean?,
        val other: Boolean?,
        val packages: Boolean?,
        val vehicle: Boolean?,
        val sensitivity: Level?,
        val endRecordingOnNoMotion: Boolean?,
    )

    data class Video(
        val rotate180: Boolean?,
        val motionRetriggerTime: Int?,
        val quality: Level?,
        val clipLength: Int?,
        val recordSound: Boolean?,
        val nightVisionEnabled: Boolean?,
        val nightVisionColored: Boolean?,
        val nightVisionInfraredLED: Boolean?,
        val watermark: Watermark?,
    )

    data class NotificationSettings(
        val motionNotifications: Boolean,
        val notifyWhenOffline: Boolean,
        val notificationMode: NotificationMode,
        val notifyWhenTampered: Boolean,
        val doorbellNotificationMode: DoorbellNotificationMode,
        val doorbellButtonNotificationEnabled: Boolean?,
    )

    /** A grid of the camera's picture ([resolution] rows and columns) and the cells in it. */
    data class CameraZone(
        val resolution: List<Int>,
        val zones: List<Int>,
    )

    enum class Level {
        VERY_HIGH,
        HIGH,
        MEDIUM,
        LOW,
        VERY_LOW,
    }

    enum class StatusLed {
        NIGHT_MODE,
        NORMAL,
        ALWAYS_OFF,
    }

    enum class Watermark {
        OFF,
        TIME,
        TIME_AND_LOGO,
    }

    /** How motion is notified: a plain notification, or a rich one with a snapshot. */
    enum class NotificationMode {
        @SerializedName("normal")
        NORMAL,

        @SerializedName("rich")
        RICH,
    }

    /** How a doorbell press is notified: a call, a text, or by the house's geofence. */
    enum class DoorbellNotificationMode {
        @SerializedName("video_call")
        VIDEO_CALL,

        @SerializedName("text_only")
        TEXT_ONLY,

        @SerializedName("geo_fence_dynamic")
        GEO_FENCE_DYNAMIC,
    }

    companion object {
        /** Settings with nothing reported yet, notifications on in their plain modes and no zones. */
        val default: EagleSettings = EagleSettings(
            device = Device(null, null, null, null, null, null),
            motionDetection = MotionDetection(null, null, null, null, null, null, null, null),
            video = Video(null, null, null, null, null, null, null, null, null),
            notification = NotificationSettings(
                motionNotifications = true,
                notifyWhenOffline = true,
                notificationMode = NotificationMode.NORMAL,
                notifyWhenTampered = true,
                doorbellNotificationMode = DoorbellNotificationMode.VIDEO_CALL,
                doorbellButtonNotificationEnabled = null,
            ),
            detectionZones = CameraZone(emptyList(), emptyList()),
            privacyZones = CameraZone(emptyList(), emptyList()),
        )
    }
}
