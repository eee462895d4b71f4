/*
 * Holds a house's privacy-mode geofence setting for a list of cameras, with separate notification
 * modes for arriving and for leaving, and turns it into its stored entity form. The arriving and
 * leaving wrappers implement a shared PrivacyMode interface that supplies fixed UI resources: an
 * icon, a title, a description and a description string for each mode. Only the two mode values
 * reach the entity. Every other wrapper field comes from the class and is not stored.
 */
package com.brabefen.luna.alarms_cameras_common.geofence

import androidx.annotation.StringRes
import com.brabefen.luna.alarms_cameras_common.R
import com.pelnetro.design.theme.Icons

/**
 * Defaults give Toggle on arrival and Text on leaving. entityId defaults to 0 when no stored id is
 * passed in.
 */
data class PrivacyModeGeoFenceAction(
    val entityId: Int = 0,
    val houseId: String,
    val cameraIds: List<String>,
    val enabled: Boolean = false,
    val arrivingMode: PrivacyModeArriving = PrivacyModeArriving(PrivacyGeofenceNotificationMode.Toggle),
    val leavingMode: PrivacyModeLeaving = PrivacyModeLeaving(PrivacyGeofenceNotificationMode.Text)
) {

    /**
     * infoBox and destinationToggleMode are not copied. Any change made to those var fields is
     * lost after a round trip through the entity.
     */
    fun toEntity(): PrivacyModeGeoFenceActionEntity = PrivacyModeGeoFenceActionEntity(
        id = this.entityId,
        houseId = this.houseId,
        cameraIds = this.cameraIds,
        enabled = enabled,
        arrivingMode = this.arrivingMode.mode,
        leavingMode = this.leavingMode.mode
    )

    interface PrivacyMode {
        val mode: PrivacyGeofenceNotificationMode
        val leftIcon: Int
        val title: Int
        val description: Int

        val destinationToggleMode: Boolean

        fun modeDescription(forMode: PrivacyGeofenceNotificationMode): Int

        val infoBox: Boolean

        // For example, PrivacyModeArriving(Toggle) returns
        // modals_privacy_geofence_set_hidden_desc_toggle.
        @StringRes
        fun getShortStringDescription(): Int {
            return modeDescription(mode)
        }
    }

    data class PrivacyModeArriving(override val mode: PrivacyGeofenceNotificationMode) : PrivacyMode {
        override val leftIcon: Int = Icons.STATE_EYE_SLASH.resId
        override val title: Int = R.string.modals_privacy_geofence_set_hidden_title
        override val description: Int = R.string.modals_privacy_geofence_set_hidden_description
        override val destinationToggleMode: Boolean = true

        /**
         * This is declared in the class body, so the data-class equals, hashCode and copy ignore
         * it. Two arriving modes with the same mode compare equal whatever infoBox holds.
         */
        override var infoBox: Boolean = false
        /**
         * The arriving direction maps None, Text and Toggle to the "set hidden" strings. None
         * shares one string with the leaving direction.
         */
        override fun modeDescription(forMode: PrivacyGeofenceNotificationMode): Int =
            when (forMode) {
                PrivacyGeofenceNotificationMode.None -> R.string.modals_privacy_geofence_mode_none
                PrivacyGeofenceNotificationMode.Text -> R.string.modals_privacy_geofence_set_hidden_desc_instruction
                PrivacyGeofenceNotificationMode.Toggle -> R.string.modals_privacy_geofence_set_hidden_desc_toggle
            }
    }

    data class PrivacyModeLeaving(override val mode: PrivacyGeofenceNotificationMode) : PrivacyMode {
        override val leftIcon: Int = Icons.STATE_EYE.resId
        override val title: Int = R.string.modals_privacy_geofence_set_unhidden_title
        override val description: Int = R.string.modals_privacy_geofence_set_unhidden_description
        /**
         * This is false here and true for arriving. It is a body property, so copy resets it to
         * false.
         */
        override var destinationToggleMode: Boolean = false

        /**
         * Leaving shows the info box, while arriving starts without it.
         */
        override val infoBox: Boolean = true

        /**
         * This mirrors the arriving mapping, but uses the "set unhidden" strings for Text and
         * Toggle.
         */
        override fun modeDescription(forMode: PrivacyGeofenceNotificationMode): Int =
            when (forMode) {
                PrivacyGeofenceNotificationMode.None -> R.string.modals_privacy_geofence_mode_none
                PrivacyGeofenceNotificationMode.Text -> R.string.modals_privacy_geofence_set_unhidden_desc_instruction
                PrivacyGeofenceNotificationMode.Toggle -> R.string.modals_privacy_geofence_set_unhidden_desc_toggle
            }
    }

}
