/*
 * Feeds Content a fixed notification setup with doorbellMode TEXT_ONLY and both isVideoEnabled and
 * isTextEnabled true. This is the counterpart of NotificationsScrollContent, which uses VIDEO_CALL
 * with both flags false. Content is called directly and no scroll modifier is applied here, so
 * layout and background come from the caller, such as NotificationsSurfaceWrapper's Surface.
 * Callbacks forward through lambdas to this object's private listeners.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.Composable

import com.brabefen.luna.model.doorbell.settings.EagleSettings

object NotificationsToggledContent {
    @Composable
    fun content() {
        Content(
            settings = EagleSettings.NotificationSettings(
                personAllowed = true,
                personText = true,
                personMode = EagleSettings.NotificationMode.RICH,
                doorbellAllowed = true,
                doorbellMode = EagleSettings.DoorbellNotificationMode.TEXT_ONLY,
                motionAllowed = true
            ),
            onVideoToggle = { onVideoToggle(it) },
            onTextToggle = { onTextToggle(it) },
            isVideoEnabled = true,
            isTextEnabled = true,
            onPrimaryClick = { onPrimaryClick() },
            onSecondaryClick = { onSecondaryClick() }
        )
    }

    /*
    ########################
    #   Action Listeners   #
    ########################
     */
    private fun onVideoToggle(checked: Boolean) {
    }
    private fun onTextToggle(checked: Boolean) {
    }
    private fun onPrimaryClick() {
    }
    private fun onSecondaryClick() {
    }
}
