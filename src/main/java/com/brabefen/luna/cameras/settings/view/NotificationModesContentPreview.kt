/*
 * Shows NotificationModesContent twice in a full-width, top-aligned column with a divider between
 * them, so two settings states can be compared at once. The first uses the default EagleSettings.
 * The second uses rich notifications with video-call camera alerts. Every callback is an empty
 * lambda, so taps change nothing.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brabefen.luna.model.doorbell.settings.EagleSettings

object NotificationModesContentPreview {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            NotificationModesContent(
                EagleSettings.default,
                {  },
                {  }
            )
            Divider()
            // copy keeps every other default field and replaces only notificationSettings, here
            // with remote arm/disarm off and all-home arm/disarm, motion and motion status alerts
            // on.
            NotificationModesContent(
                EagleSettings.default.copy(
                    notificationSettings = EagleSettings.NotificationSettings(
                        remoteArmDisarm = false,
                        allHomeArmDisarm = true,
                        notificationMode = EagleSettings.NotificationMode.RICH,
                        motionAlert = true,
                        cameraAlerts = EagleSettings.DoorbellNotificationMode.VIDEO_CALL,
                        motionStatusAlerts = true
                    )
                ),
                {  },
                {  }
            )
        }
    }
}
