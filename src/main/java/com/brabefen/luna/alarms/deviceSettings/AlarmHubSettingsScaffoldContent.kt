/*
 * Builds the alarm hub settings screen as a Compose scaffold: a top bar with a back action sits
 * above one scrolling column of setup sections, and two dismissible banners are layered over it.
 * It keeps no state of its own. The hub, area list, feature flags and hoisted states come in as
 * parameters, and user actions leave through the callback lambdas or the view model passed to the
 * sections. Because the banner flags, the info dialog flag and the house user list are read
 * through State objects, any change to them recomposes this content.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.VolumeOption
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.sharedUseCases.integrations.Utils
import com.quabevan.network.model.HouseUser
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.theme.MainTheme

/**
 * screenColor is a packed ARGB Int that is turned into a Compose Color for both banners. A null
 * numberOfAreas gives an empty areas summary rather than a "no areas" message.
 */
@Composable
fun AlarmHubSettingsScaffoldContent(
    screenColor: Int,
    onBack: () -> Unit,
    alarmHub: AlarmHub,
    onSettingsChanged: (AlarmHub) -> Unit,
    onVolumeChanged: (VolumeOption) -> Unit,
    onBypassDialogShow: () -> Unit,
    onAccessCodeDialogShow: () -> Unit,
    onOfflineAlertsClicked: () -> Unit,
    viewModel: AlarmDeviceSettingsViewModel,
    securityAreas: List<SecurityArea>,
    numberOfAreas: Int?,
    onSaveSecurityAreas: (AlarmHub, List<SecurityArea>) -> Unit,
    onAreaInfoClicked: () -> Unit,
    onUserPinsClicked: () -> Unit,
    onTransferOwnershipClicked: () -> Unit,
    isRecordingsEnabled: Boolean,
    isPetProfileEnabled: Boolean,
    onRecordingsClicked: () -> Unit,
    onPetProfileClicked: () -> Unit,
    onHubRemoved: (AlarmHub) -> Unit,
    onTemperatureClicked: () -> Unit,
    onPinCodeClicked: () -> Unit,
    onHubOptionClicked: () -> Unit,
    isShowLockDisconnectedDevicesEnabled: Boolean,
    infoDialogState: State<Boolean>,
    houseUserListState: MutableState<List<HouseUser>>,
    positiveAlertState: MutableState<Boolean>, negativeAlertState: MutableState<Boolean>,
) {

    // The Box lets the banners, declared after the Scaffold, draw on top of it at the top start
    // corner instead of taking space in the layout. If both are visible they overlap, and the
    // negative banner is drawn last, so it sits uppermost.
    Box(contentAlignment = Alignment.TopStart) {
        Scaffold(
            topBar = { AlarmHubSettingsTopBarContent(onBack) },
            content = { padding ->
                Column(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing28),
                    horizontalAlignment = Alignment.Start
                ) {

                    // Picks the areas summary from the count. Null gives null, 3 gives the plural
                    // text for 3, and 0 or any negative value falls to the "no areas" string.
                    val text = when {
                        numberOfAreas == null -> {
                            null
                        }
                        numberOfAreas > 0 -> {
                            // The count is passed twice: first as the quantity that selects the
                            // plural form, then as the format argument. So 1 picks the singular
                            // wording and 5 picks the plural wording showing 5.
                            pluralStringResource(R.plurals.text_n_areas_defined, numberOfAreas, numberOfAreas)
                        }
                        else -> {
                            stringResource(R.string.text_no_areas_defined)
                        }
                    }

                    // areasText is non-null here, so a null summary becomes an empty string before
                    // it reaches the basic setup section.
                    HubBasicSetup(
                        alarmHub = alarmHub,
                        onSettingsChanged = onSettingsChanged,
                        onVolumeChanged = onVolumeChanged,
                        onAccessCodeDialogShow = onAccessCodeDialogShow,
                        onBypassDialogShow = onBypassDialogShow,
                        onOfflineAlertsClicked = onOfflineAlertsClicked,
                        viewModel = viewModel,
                        securityAreas = securityAreas,
                        areasText = text ?: "",
                    )

                    // infoDialogState is unwrapped to a plain Boolean at this point. Reading it
                    // here makes this content recompose when the flag changes, and the section
                    // receives only the current value.
                    HubModesSetup(
                        alarmHub = alarmHub,
                        onSettingsChanged = onSettingsChanged,
                        viewModel = viewModel,
                        onSaveSecurityAreas = onSaveSecurityAreas,

                        infoDialogState = infoDialogState.value,
                        securityAreas = securityAreas,
                        onAreaInfoClicked = onAreaInfoClicked
                    )

                    HubDetailsSection(
                        alarmHub = alarmHub,
                        onSettingsChanged = onSettingsChanged,
                        onUserPinsClicked = onUserPinsClicked,
                        onTransferOwnershipClicked = onTransferOwnershipClicked,
                        viewModel = viewModel,
                    )
                    // Camera options are only shown for houses with users and a camera.
                    if (houseUserListState.value.isNotEmpty() && Utils.hasCameraInHouse(alarmHub.houseId)) {
                        // The user list condition reads houseUserListState.value. The section
                        // therefore appears as soon as that state is filled with users, as long as
                        // the camera check also passes.
                        CameraRecordingsSetup(
                            isRecordingsEnabled,
                            isPetProfileEnabled,
                            onRecordingsClicked,
                            onPetProfileClicked,
                        )
                    }

                    // The management section is last in the column, so it renders below the camera
                    // options whenever those are shown.
                    HubManagementSection(
                        alarmHub,
                        onHubRemoved,
                        onTemperatureClicked,
                        viewModel,
                        onPinCodeClicked,
                        onHubOptionClicked,
                        isShowLockDisconnectedDevicesEnabled,
                    )
                }
            }
        )

        // Visibility follows positiveAlertState. onDismiss stores whatever Boolean the banner
        // hands back, so the banner decides the state's new value.
        PelneTroPositiveBanner(
            title = stringResource(R.string.app_callout_info_hub_last_offline),
            visible = positiveAlertState.value,
            color = Color(screenColor),
            showCloseButton = true,
            onDismiss = { positiveAlertState.value = it },
        )

        // This follows the same pattern with negativeAlertState and adds an icon. The two banners
        // share one colour, but each has its own visibility flag.
        PelneTroNegativeBanner(
            title = stringResource(R.string.app_battery_alert_hub_title_low),
            visible = negativeAlertState.value,
            color = Color(screenColor),
            showCloseButton = true,
            showIcon = true,
            onDismiss = { negativeAlertState.value = it },
        )
    }
}
