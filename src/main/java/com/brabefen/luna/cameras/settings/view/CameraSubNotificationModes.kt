/*
 * Renders a camera notification settings screen: a top bar with a back arrow and, once the camera
 * state has loaded, a motion notification switch plus two notification mode radio options.
 * CameraNotificationModes unwraps the ViewModelResult and passes the settings to Content. Content
 * reads motionNotifications and notificationMode and reports each user choice through callbacks
 * without holding any state of its own. The screen changes only when the caller supplies a new
 * cameraState. getEnabledAlpha turns the switch state into the opacity used for the radio items.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Every user action goes out through a callback, including the back arrow, so nothing here changes
 * settings directly.
 */
@Composable
fun CameraNotificationModes(
    onTopAppBarClickLeft: () -> Unit,
    onNotificationModeSet: (EagleSettings.NotificationMode) -> Unit,
    onMotionNotificationsCheckedChange: (Boolean) -> Unit,
    cameraState: ViewModelResult<CameraSettingsViewModel.CameraViewState>
) = MainTheme {
    Surface(
        modifier = Modifier.fillMaxSize()
    ) {
        // The Scaffold hands its content a padding value that accounts for the top bar, and the
        // Column applies it so the options start below the bar.
        Scaffold(
            topBar = {
                PelneTroTopBar(
                    text = stringResource(R.string.settings_camera_notification_mode),
                    leadingIcon = Icons.ARROW_LEFT.resId,
                    onNavClick = { onTopAppBarClickLeft() }
                )
            }
        ) { padding ->

            val state = (cameraState as? ViewModelResult.Success)?.value

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(padding)
                    .fillMaxWidth()
            ) {
                // Only a Success result with settings renders the options. While loading or on
                // failure, the screen shows just the top bar over an empty column.
                state?.settings?.let {
                    Content(
                        it,
                        onNotificationModeSet,
                        onMotionNotificationsCheckedChange
                    )
                }
            }
        }
    }
}


/**
 * Selection follows settings.notification.notificationMode. If the mode is neither RICH nor NORMAL,
 * no radio item appears selected.
 */
@Composable
fun Content(
    settings: EagleSettings,
    onNotificationModeSet: (EagleSettings.NotificationMode) -> Unit,
    onMotionNotificationsCheckedChange: (Boolean) -> Unit,
) {
    // Both the radio items' alpha and their click guard read this one value, so they become active
    // only after the caller recomposes with motionNotifications set to true.
    val isEnabled = settings.notification.motionNotifications

    PelneTroVerticalSpacer16()

    PelneTroParagraphMediumText(
        text = stringResource(id = R.string.settings_camera_notification_notification_mode_desc),
        modifier = Modifier
            .padding(
                horizontal = MainTheme.dimens.spacing16
            )
    )

    PelneTroVerticalSpacer16()

    // The new checked value goes straight to the callback, and the switch keeps showing isEnabled
    // until updated settings arrive.
    PelneTroSwitchItem(
        title = stringResource(
            R.string.settings_camera_notification_mode
        ),
        checked = isEnabled,
        onCheckedChange = onMotionNotificationsCheckedChange
    )
    // Mode options are dimmed and ignore clicks while motion notifications are off
    PelneTroRadioItem(
        modifier = Modifier
            .alpha(getEnabledAlpha(isEnabled)),
        title = stringResource(id = R.string.settings_camera_notification_mode_rich),
        description = stringResource(id = R.string.settings_camera_notification_mode_rich_desc),
        selected = settings.notification.notificationMode == EagleSettings.NotificationMode.RICH,
        onCheckedChange = {
            if (isEnabled) {
                // This call is made even when RICH is already selected, because isEnabled is the
                // only check.
                onNotificationModeSet(EagleSettings.NotificationMode.RICH)
            }
        }
    )

    // The NORMAL option follows the same pattern as RICH, with the same alpha and the same
    // isEnabled guard.
    PelneTroRadioItem(
        modifier = Modifier
            .alpha(getEnabledAlpha(isEnabled)),
        title = stringResource(id = R.string.settings_camera_notification_mode_normal),
        description = stringResource(id = R.string.settings_camera_notification_mode_normal_desc),
        selected = settings.notification.notificationMode == EagleSettings.NotificationMode.NORMAL,
        onCheckedChange = {
            if (isEnabled) {
                onNotificationModeSet(EagleSettings.NotificationMode.NORMAL)
            }
        }
    )
}

/**
 * Maps the enabled flag to opacity: true gives 1f and false gives .3f, so disabled items stay
 * visible but faded.
 */
fun getEnabledAlpha(isEnabled: Boolean): Float {
    if (isEnabled) {
        return 1f
    }
    return .3f
}
