/*
 * Maps each doorbell geofence notification mode to the settings DTO mode and to the string
 * resource for its short description.
 */
package com.brabefen.luna.alarms_cameras_common.geofence

import androidx.annotation.StringRes
import com.brabefen.luna.R
import com.brabefen.luna.model.doorbell.settings.EagleSettings

/**
 * Notification mode for doorbell geofence settings.
 */
enum class DoorbellGeofenceNotificationMode {
    None,
    Text,
    Call;

    /**
     * None returns null, so a disabled mode gives no settings DTO mode at all, while Text and Call
     * each map to one DTO value.
     */
    fun toSettingsDtoMode(): EagleSettings.DoorbellNotificationMode? = when (this) {
        None -> null
        Text -> EagleSettings.DoorbellNotificationMode.TEXT_ONLY
        Call -> EagleSettings.DoorbellNotificationMode.VIDEO_CALL
    }

    /**
     * The annotation sits on the getter so that lint treats the returned Int as a string resource
     * id.
     */
    @get:StringRes
    val shortStringDescription: Int
        get() = when (this) {
            None -> R.string.short_description_doorbell_disabled
            Text -> R.string.short_description_doorbell_text
            Call -> R.string.short_description_doorbell_call
        }
}
