/*
 * Renders the camera notification settings screen. CameraNotificationsSettings turns the view
 * model's setters into switch callbacks, and each callback calls onDismissBanner before writing
 * the new value. Content then draws a section header, list items that summarize the doorbell and
 * motion-notification modes, and switches for offline and tamper alerts. The list items do not
 * change settings themselves; they only forward clicks to the caller-supplied navigation lambdas.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R

import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem

/**
 * Notification Settings page used in the camera settings
 *
 * [notificationSettings] contains the latest settings used to pre-populate the states of the UI elements
 * This value is also used to set the text of the doorbell notification list item
 *
 * [viewModel] contains the CameraSettingsViewModel used to set the notification values upon action
 *
 * [hasDoorbell] if the camera has a doorbell or not
 */
@Composable
fun CameraNotificationsSettings(
    modifier: Modifier = Modifier,
    notificationSettings: EagleSettings.NotificationSettings,
    viewModel: CameraSettingsViewModel,
    hasDoorbell: Boolean,
    isDoorbellActive: Boolean,
    onDismissBanner: () -> Unit,
    onNotificationModesClicked: () -> Unit,
    onDoorbellNotificationClicked: () -> Unit
) {
    // The view model is not passed further down. Content receives only lambdas, so it can be
    // driven by any caller that supplies callbacks.
    Content(
        notificationSettings = notificationSettings,
        modifier = modifier,
        onNotifyWhenOfflineChanged = { isChecked ->
            onDismissBanner()
            viewModel.setNotifyWhenCameraOffline(isChecked)
        },
        onTamperAlertChanged = { isChecked ->
            onDismissBanner()
            viewModel.setTamperAlert(isChecked)
        },
        hasDoorbell = hasDoorbell,
        isDoorbellActive = isDoorbellActive,
        onNotificationModesClicked = onNotificationModesClicked,
        onDoorbellNotificationClicked = onDoorbellNotificationClicked
    )
}

/**
 * Keeps no state of its own. Every label and checked value comes from notificationSettings and the
 * two flags, and user actions leave only through the four callbacks.
 */
@Composable
fun Content(
    notificationSettings: EagleSettings.NotificationSettings,
    modifier: Modifier = Modifier,
    onNotifyWhenOfflineChanged: (Boolean) -> Unit,
    onTamperAlertChanged: (Boolean) -> Unit,
    hasDoorbell: Boolean,
    isDoorbellActive: Boolean = false,
    onNotificationModesClicked: () -> Unit,
    onDoorbellNotificationClicked: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
    ) {
        PelneTroSectionHeader(title = stringResource(id = R.string.my_cameras_view_cameras),
            subtitle = stringResource(R.string.my_cameras_what_we_need_to_know))

        // The doorbell item and the tamper switch both depend on hasDoorbell. The notification
        // modes item and the offline switch are always shown.
        if (hasDoorbell) {
            val doorbellName = stringResource(R.string.doorbell)
            // Resolution order: an explicit false always shows Disabled, even when
            // isDoorbellActive is true. Otherwise isDoorbellActive takes priority over the mode.
            // For example, null with active true shows the active string, null with active false
            // and VIDEO_CALL shows the video-call string, and any other mode shows Enabled.
            val doorbellEnabledMode =
                if (notificationSettings.doorbellButtonNotificationEnabled != false) { // null and true will use the 'enabled' item strings
                    if (isDoorbellActive) {
                        stringResource(R.string.cameras_settings_doorbell_active)
                    } else {
                        if (notificationSettings.doorbellNotificationMode == EagleSettings.DoorbellNotificationMode.VIDEO_CALL) {
                            stringResource(R.string.cameras_settings_doorbell_video_call)
                        } else {
                            stringResource(R.string.enabled)
                        }
                    }
                } else { // false here shows disabled doorbell item strings
                    stringResource(R.string.disabled)
                }

            PelneTroListItem(
                title = doorbellName,
                subtitle = doorbellEnabledMode,
                onClick = onDoorbellNotificationClicked
            )
        }
        // notification mode
        val notificationModesName = stringResource(R.string.notification_modes)
        // Unlike the doorbell flag, motionNotifications is a plain Boolean, so false simply shows
        // Disabled. When it is true, only NORMAL shows Enabled, and every other notificationMode
        // value shows the high-sensitivity label.
        val notificationEnabledMode =
            if (notificationSettings.motionNotifications) {
                if (notificationSettings.notificationMode == EagleSettings.NotificationMode.NORMAL) {
                    stringResource(R.string.enabled)
                } else {
                    stringResource(R.string.high_sensitivity)
                }
            } else {
                stringResource(R.string.disabled)
            }

        // The subtitle is only a summary of the current mode. Changing the mode is left to
        // whatever onNotificationModesClicked opens.
        PelneTroListItem(
            title = notificationModesName,
            subtitle = notificationEnabledMode,
            onClick = onNotificationModesClicked
        )

        // offline notification
        PelneTroSwitchItem(
            title = stringResource(R.string.my_cameras_notify_when_offline),
            subtitle = stringResource(R.string.my_cameras_notify_when_offline_info),
            checked = notificationSettings.notifyWhenOffline,
            onCheckedChange = onNotifyWhenOfflineChanged
        )
        // tamper alert
        if (hasDoorbell) {
            // The checked value is read from notifyWhenTampered. Toggling the switch sends the new
            // value through onTamperAlertChanged, which the wrapper routes to setTamperAlert after
            // dismissing the banner.
            PelneTroSwitchItem(
                title = stringResource(R.string.camera_settings_tamper_alert),
                subtitle = stringResource(R.string.my_cameras_notify_when_tamper_info),
                checked = notificationSettings.notifyWhenTampered,
                onCheckedChange = onTamperAlertChanged
            )
        }
    }
}
