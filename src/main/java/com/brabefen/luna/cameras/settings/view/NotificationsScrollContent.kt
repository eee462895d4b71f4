/*
 * Renders Content inside a vertically scrolling column, passing it a fixed
 * EagleSettings.NotificationSettings value and fixed enabled flags instead of any stored state.
 * Each callback that Content raises goes through a lambda to one of this object's private
 * listeners, so listener changes stay within this object. content() takes no arguments, and
 * NotificationsSurfaceContent calls it inside a Surface.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.brabefen.luna.model.doorbell.settings.EagleSettings

object NotificationsScrollContent {
    @Composable
    fun content() {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Content(
                settings = EagleSettings.NotificationSettings(
                    personAllowed = true,
                    personText = true,
                    personMode = EagleSettings.NotificationMode.RICH,
                    doorbellAllowed = true,
                    doorbellMode = EagleSettings.DoorbellNotificationMode.VIDEO_CALL,
                    motionAllowed = true
                ),
                onVideoToggle = { onVideoToggle(it) },
                onTextToggle = { onTextToggle(it) },
                isVideoEnabled = false,
                isTextEnabled = false,
                onPrimaryClick = { onPrimaryClick() },
                onSecondaryClick = { onSecondaryClick() }
            )
        }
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
