/*
 * Draws the doorbell button notification settings screen, with one switch and a choice between
 * video call, text only and geofence-driven modes. The public screen unwraps a successful camera
 * state and passes its settings to Content. Content works out which mode to show as selected and
 * whether the mode controls are active. Each choice's handler comes from a small factory that
 * captures the active flag, so a tap made while notifications are off does nothing. Switch
 * toggles, mode choices and geofence configuration are all reported through callbacks, and no
 * setting is stored here.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R

import com.brabefen.luna.alarms_cameras_common.composable.RadioItemTrailingButton
import com.brabefen.luna.alarms_cameras_common.geofence.DoorbellModeGeoFenceActionEntity
import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceEntity
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel.CameraViewState
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Passes every callback straight through to Content and keeps no state of its own; a null
 * geoFenceEntity replaces the geofence mode row with a plain configure entry.
 */
@Composable
fun CameraDoorbellNotificationModesScreen(
    onTopAppBarClickLeft: () -> Unit,
    onNotificationModeSet: (EagleSettings.DoorbellNotificationMode) -> Unit,
    onDoorbellNotificationsCheckedChange: (Boolean) -> Unit,
    onDoorbellGeofenceConfigure: () -> Unit,
    cameraState: ViewModelResult<CameraViewState>,
    geoFenceEntity: GeoFenceEntity?,
    doorbellGeofenceAction: DoorbellModeGeoFenceActionEntity,
) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(R.string.doorbell_button_notification),
                        navIcon = Icons.ARROW_LEFT.resId,
                        onNavClick = onTopAppBarClickLeft,
                    )
                }
            ) { paddingValues ->
                (cameraState as? ViewModelResult.Success<CameraViewState>)?.value?.settings?.let { settings ->
                    // The body is drawn only for a Success state with settings. Any other state
                    // leaves the scaffold empty under the top bar.
                    Content(
                        modifier = Modifier.padding(paddingValues),
                        settings = settings,
                        onNotificationModeSet = onNotificationModeSet,
                        onDoorbellNotificationsCheckedChange = onDoorbellNotificationsCheckedChange,
                        onDoorbellGeofenceConfigure = onDoorbellGeofenceConfigure,
                        geoFenceEntity = geoFenceEntity,
                        doorbellGeofenceAction = doorbellGeofenceAction,
                    )
                }
            }
        }
    }
}

@Composable
private fun Content(
    modifier: Modifier = Modifier,
    settings: EagleSettings,
    onNotificationModeSet: (EagleSettings.DoorbellNotificationMode) -> Unit,
    onDoorbellNotificationsCheckedChange: (Boolean) -> Unit,
    onDoorbellGeofenceConfigure: () -> Unit,
    geoFenceEntity: GeoFenceEntity? = null,
    doorbellGeofenceAction: DoorbellModeGeoFenceActionEntity,
) {
    // An existing geofence whose doorbell action is enabled overrides the stored mode. For
    // example, a stored TEXT_ONLY with a geofence present and the action enabled shows
    // GEO_FENCE_DYNAMIC, but the same action with no geofence shows TEXT_ONLY.
    val mode = if (geoFenceEntity != null && doorbellGeofenceAction.enabled) {
        EagleSettings.DoorbellNotificationMode.GEO_FENCE_DYNAMIC
    } else {
        settings.notification.doorbellNotificationMode
    }

    // Only an explicit false for the stored flag turns the controls off, and geofence mode keeps
    // them on anyway. A false flag with VIDEO_CALL gives false, while a false flag with
    // GEO_FENCE_DYNAMIC gives true.
    val notifEnabled = !(settings.notification.doorbellButtonNotificationEnabled == false && mode != EagleSettings.DoorbellNotificationMode.GEO_FENCE_DYNAMIC)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PelneTroParagraphMediumText(
            modifier = Modifier.padding(MainTheme.dimens.spacing16),
            text = stringResource(id = R.string.doorbell_button_notification_config_info),
        )
        // The switch shows the derived notifEnabled rather than the raw stored flag, so in
        // geofence mode it reads as on even when the flag is false; toggles reach the callback
        // unfiltered.
        PelneTroSwitchItem(
            title = stringResource(id = R.string.doorbell_button_notification),
            isChecked = notifEnabled,
            onCheckedChange = onDoorbellNotificationsCheckedChange
        )
        // Opacity comes from getEnabledAlpha(notifEnabled), but the row still receives taps; when
        // notifications are off, the handler is what discards them.
        PelneTroRadioItem(
            modifier = Modifier.alpha(getEnabledAlpha(notifEnabled)),
            title = stringResource(id = R.string.video_call_mode),
            description = stringResource(id = R.string.video_call_mode_description),
            icon = Icons.ANSWER.resId,
            selected = mode == EagleSettings.DoorbellNotificationMode.VIDEO_CALL,
            onSelected = remember(notifEnabled, onNotificationModeSet) {
                // remember is keyed on notifEnabled and the callback, so a change to either builds
                // a new handler; without those keys the row would keep a closure holding an
                // outdated enabled flag.
                selectVideoCallMode(notifEnabled, onNotificationModeSet)
            },
        )
        PelneTroRadioItem(
            modifier = Modifier.alpha(getEnabledAlpha(notifEnabled)),
            title = stringResource(id = R.string.text_mode),
            description = stringResource(id = R.string.text_mode_description),
            icon = Icons.BELL.resId,
            selected = mode == EagleSettings.DoorbellNotificationMode.TEXT_ONLY,
            onSelected = remember(notifEnabled, onNotificationModeSet) {
                selectTextOnlyMode(notifEnabled, onNotificationModeSet)
            },
        )
        // The mode choice for geofencing exists only once a geofence is configured; otherwise the
        // entry below only leads to setting one up.
        if (geoFenceEntity != null) {
            val title = stringResource(id = R.string.geofence_doorbell_mode_settings_title)
            val geofenceWhenAway = stringResource(id = R.string.geofence_when_away)
            // The subtitle reads as "title: home short description, away label: away short
            // description", taking each part from the home and away modes' short string resources.
            val geoFenceSummary = "$title: ${stringResource(id = doorbellGeofenceAction.homeMode.shortStringDescription)}, $geofenceWhenAway: ${stringResource(id = doorbellGeofenceAction.awayMode.shortStringDescription)}"
            // The check control picks geofence mode through the guarded handler, while the
            // trailing button's onClick calls onDoorbellGeofenceConfigure directly, whatever
            // notifEnabled is.
            RadioItemTrailingButton(
                modifier = Modifier.alpha(getEnabledAlpha(notifEnabled)),
                subtitle = geoFenceSummary,
                title = stringResource(id = R.string.geofence_configure),
                icon = Icons.HOUSE_LOCATION.resId,
                trailerIcon = Icons.COG.resId,
                checked = mode == EagleSettings.DoorbellNotificationMode.GEO_FENCE_DYNAMIC,
                onCheckedChange = remember(notifEnabled, onNotificationModeSet) {
                    selectGeoFenceDynamicMode(notifEnabled, onNotificationModeSet)
                },
                onClick = onDoorbellGeofenceConfigure
            )
        } else {
            // No geofence yet: offer to configure one
            PelneTroListItem(
                modifier = Modifier.alpha(getEnabledAlpha(notifEnabled)),
                title = stringResource(id = R.string.geofence_configure),
                description = stringResource(id = R.string.geofence_description),
                icon = Icons.HOUSE_LOCATION.resId,
                onClick = remember(notifEnabled, onDoorbellGeofenceConfigure) {
                    { invokeIfEnabled(notifEnabled, onDoorbellGeofenceConfigure) }
                }
            )
        }
    }
}

/**
 * Returns a (Boolean) -> Unit as the radio item expects and ignores its argument; notifEnabled is
 * fixed when the handler is built, which is why callers rebuild it when the flag changes.
 */
private fun selectVideoCallMode(
    notifEnabled: Boolean,
    onNotificationModeSet: (EagleSettings.DoorbellNotificationMode) -> Unit
): (Boolean) -> Unit {
    return {_: Boolean ->
        if (notifEnabled) {
            onNotificationModeSet.invoke(EagleSettings.DoorbellNotificationMode.VIDEO_CALL)
        }
    }
}

/**
 * Same pattern as selectVideoCallMode, reporting TEXT_ONLY only while notifications are active.
 */
private fun selectTextOnlyMode(
    notifEnabled: Boolean,
    onNotificationModeSet: (EagleSettings.DoorbellNotificationMode) -> Unit
): (Boolean) -> Unit {
    return {_: Boolean ->
        if (notifEnabled) {
            onNotificationModeSet.invoke(EagleSettings.DoorbellNotificationMode.TEXT_ONLY)
        }
    }
}

/**
 * Same guard, reporting GEO_FENCE_DYNAMIC; once chosen, this mode keeps notifEnabled true on the
 * next composition even if the stored flag is false.
 */
private fun selectGeoFenceDynamicMode(
    notifEnabled: Boolean,
    onNotificationModeSet: (EagleSettings.DoorbellNotificationMode) -> Unit
): (Boolean) -> Unit {
    return {_: Boolean ->
        if (notifEnabled) {
            onNotificationModeSet.invoke(EagleSettings.DoorbellNotificationMode.GEO_FENCE_DYNAMIC)
        }
    }
}

/**
 * Runs block only when notifEnabled is true; the configure entry shown without a geofence uses it,
 * so that entry is inert while notifications are off.
 */
private fun invokeIfEnabled(notifEnabled: Boolean, block: () -> Unit) {
    if (notifEnabled) {
        block.invoke()
    }
}
