/*
 * Shows the camera settings screen as a scaffold with a back-arrow top bar. It overlays a success
 * banner on top of that scaffold. The scaffold body follows viewModel.cameraViewState: a spinner
 * while processing, the error view on failure, and SettingsBody on success. On success, every
 * constructor value except bannerColor and bannerState is passed into SettingsBody unchanged. The
 * banner's visibility comes from the caller-owned bannerState. The banner's action writes back
 * into that same bannerState, so the caller and the banner share one flag.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Box
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.alarms_cameras_common.geofence.DoorbellModeGeoFenceActionEntity
import com.brabefen.luna.alarms_cameras_common.geofence.PrivacyModeGeoFenceAction
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner

/**
 * Holds every input the screen needs, so Content can be called with no arguments. bannerState is a
 * MutableState supplied by the caller and written here. The two geofence states may be null and
 * are forwarded as they are.
 */
@Suppress("LongParameterList")
class BannerScaffoldContent(
    private val bannerColor: Int,
    private val onBack: () -> Unit,
    private val viewModel: CameraSettingsViewModel,
    private val title: String,
    private val sharedViewModel: SharedUseCasesViewModel,
    private val updateDeviceNameValueState: Boolean,
    private val updateSnoozeNotificationsValueState: Boolean,
    private val updateDeviceName: () -> Unit,
    private val updateSnoozeNotificationState: (Boolean) -> Unit,
    private val updateDoorbellLightState: () -> Unit,
    private val updateDoorbellVisuals: () -> Unit,
    private val updateDoorbellFirmware: () -> Unit,
    private val updateCameraFirmware: () -> Unit,
    private val launchFirmwareCheck: () -> Unit,
    private val onInstallationGuideClicked: () -> Unit,
    private val onBeepLightMode: () -> Unit,
    private val onEditBeeps: () -> Unit,
    private val onEditBeepSound: () -> Unit,
    private val onThemeClicked: () -> Unit,
    private val onLanguageClicked: () -> Unit,
    private val onSdCardUsageClicked: () -> Unit,
    private val onWifiClicked: () -> Unit,
    private val onEditSchedules: () -> Unit,
    private val onEditDoorbellLightSchedules: () -> Unit,
    private val onDaylightDetection: () -> Unit,
    private val onPresets: () -> Unit,
    private val onEditFlip: () -> Unit,
    private val onEditAngle: () -> Unit,
    private val onClearMemoryCardClicked: () -> Unit,
    private val onUncleanCamera: () -> Unit,
    private val onWifiSignalClicked: () -> Unit,
    private val onWifiSettingsViewUpdateWifi: (String) -> Unit,
    private val onWifiSettingsViewUpdatePassword: (String) -> Unit,
    private val onMotionAdjustmentBackClick: () -> Unit,
    private val onMotionAdjustmentClick: () -> Unit,
    private val doorbellModeGeoFenceActionState: DoorbellModeGeoFenceActionEntity?,
    private val privacyModeGeoFenceActionState: PrivacyModeGeoFenceAction?,
    private val bannerState: MutableState<Boolean>
) {

    // Must be called from a composition. It reads Compose state (cameraViewState and
    // bannerState.value), so a change to either recomposes the parts that read it.
    @Suppress("LongMethod")
    @Composable
    fun Content() {
        // Box stacks its children in declaration order, with later children drawn above earlier
        // ones. Because the banner is declared after the Scaffold, it appears over the screen
        // rather than pushing the content down.
        Box(
            contentAlignment = Alignment.TopStart
        ) {
            // collectAsState is called without an initial value, which compiles only for a
            // StateFlow. So the first frame already uses the view model's current state, and each
            // new value re-runs this content lambda and picks one branch.
            Scaffold(
                topBar = {
                    BannerScaffoldTopBar(
                        onBack = onBack
                    )
                },
                content = { innerPadding ->
                    val cameraViewState by viewModel.cameraViewState.collectAsState()
                    when (val state = cameraViewState) {
                        is ViewModelResult.Processing -> {
                            // While processing, the spinner replaces the whole body and
                            // innerPadding is not used, so no settings rows are visible until a
                            // result arrives.
                            ProgressSpinnerModalDefaultText()
                        }
                        is ViewModelResult.Success -> {
                            // innerPadding is forwarded as paddings so the body is not drawn under
                            // the top bar. state.value is the loaded camera state. All other
                            // arguments are named and passed through unchanged, so their order
                            // here does not matter.
                            SettingsBody(
                                title = title,
                                paddings = innerPadding,
                                cameraState = state.value,
                                viewModel = viewModel,
                                sharedViewModel = sharedViewModel,
                                updateDeviceNameValueState = updateDeviceNameValueState,
                                updateSnoozeNotificationsValueState = updateSnoozeNotificationsValueState,
                                updateDeviceName = updateDeviceName,
                                updateSnoozeNotificationState = updateSnoozeNotificationState,
                                updateDoorbellLightState = updateDoorbellLightState,
                                updateDoorbellVisuals = updateDoorbellVisuals,
                                updateDoorbellFirmware = updateDoorbellFirmware,
                                updateCameraFirmware = updateCameraFirmware,
                                launchFirmwareCheck = launchFirmwareCheck,
                                onInstallationGuideClicked = onInstallationGuideClicked,
                                onBeepLightMode = onBeepLightMode,
                                onEditBeeps = onEditBeeps,
                                onEditBeepSound = onEditBeepSound,
                                onThemeClicked = onThemeClicked,
                                onLanguageClicked = onLanguageClicked,
                                onSdCardUsageClicked = onSdCardUsageClicked,
                                onWifiClicked = onWifiClicked,
                                onEditSchedules = onEditSchedules,
                                onEditDoorbellLightSchedules = onEditDoorbellLightSchedules,
                                onDaylightDetection = onDaylightDetection,
                                onPresets = onPresets,
                                onEditFlip = onEditFlip,
                                onEditAngle = onEditAngle,
                                onClearMemoryCardClicked = onClearMemoryCardClicked,
                                onUncleanCamera = onUncleanCamera,
                                onWifiSettingsViewUpdateWifi = onWifiSettingsViewUpdateWifi,
                                onWifiSettingsViewUpdatePassword = onWifiSettingsViewUpdatePassword,
                                onWifiSignalClicked = onWifiSignalClicked,
                                onMotionAdjustmentBackClick = onMotionAdjustmentBackClick,
                                onMotionAdjustmentClick = onMotionAdjustmentClick,
                                doorbellModeGeoFenceActionState = doorbellModeGeoFenceActionState,
                                privacyModeGeoFenceActionState = privacyModeGeoFenceActionState
                            )
                        }
                        is ViewModelResult.Failure -> {
                            // A failure shows a fixed error view; the failure payload in state is
                            // not passed on.
                            BannerScaffoldError()
                        }
                    }
                }
            )
            // show reads bannerState.value during composition, so setting the flag anywhere, for
            // example from SettingsBody callbacks, shows or hides the banner on the next
            // recomposition. Color(bannerColor) treats the Int as a packed ARGB value. remember
            // keeps one lambda instance across recompositions. That lambda copies the Boolean the
            // banner reports into bannerState, so reporting false hides it.
            PelneTroPositiveBanner(
                text = stringResource(id = StringsAlarmsCamerasCommon.success_message),
                show = bannerState.value,
                color = Color(bannerColor),
                onActionClick = remember {
                    { shown: Boolean ->
                        bannerState.value = shown
                    }
                }
            )
        }
    }
}
