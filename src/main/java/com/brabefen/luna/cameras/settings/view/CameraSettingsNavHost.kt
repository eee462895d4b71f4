package com.brabefen.luna.cameras.settings.view

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.cameras.cms.WebContentType
import com.brabefen.luna.cameras.cms.launchWebView
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.Deferred
import java.time.LocalTime

const val ROUTE_SETTINGS_MAIN = "SETTINGS_MAIN"
const val ROUTE_RESTART_DEVICE = "SUB_RESTART_DEVICE"
const val ROUTE_NOTIFICATION_MODES = "SUB_NOTIFICATION_MODES"

/**
 * The camera settings screens: the settings list of the camera, and the screens its rows open.
 * [openKeychain] leaves the settings once the camera is removed.
 */
@Suppress("UNUSED_PARAMETER", "LongParameterList")
@Composable
fun CameraSettingsNavHost(
    cameraSettingsViewModel: CameraSettingsViewModel,
    sharedUseCasesViewModel: SharedUseCasesViewModel,
    doorbellId: String,
    houseId: String,
    statusBarColor: Int,
    onBack: () -> Unit,
    openKeychain: () -> Unit,
    showTimePickerDialog: (Boolean, LocalTime) -> Deferred<LocalTime?>,
) {
    val navController = rememberNavController()
    MainTheme {
        NavHost(navController = navController, startDestination = ROUTE_SETTINGS_MAIN) {
            defaultTransitionComposable(ROUTE_SETTINGS_MAIN) {
                CameraSettingsMainScreen(cameraSettingsViewModel, navController, onBack)
            }
            defaultTransitionComposable(ROUTE_NOTIFICATION_MODES) {
                val cameraState by cameraSettingsViewModel.cameraViewState.collectAsState()
                CameraNotificationModes(
                    onTopAppBarClickLeft = { navController.popBackStack() },
                    onNotificationModeSet = { mode ->
                        cameraSettingsViewModel.updateSettings(userSettings = true) { it.copy(notificationMode = mode) }
                    },
                    onMotionNotificationsCheckedChange = { enabled ->
                        cameraSettingsViewModel.updateSettings(userSettings = true) { it.copy(motionNotifications = enabled) }
                    },
                    cameraState = cameraState,
                )
            }
            defaultTransitionComposable(ROUTE_RESTART_DEVICE) {
                CameraSubRestart(cameraSettingsViewModel, statusBarColor) { navController.popBackStack() }
            }
        }
    }
}

/** The settings list: loading, the camera's sections, or the failure to load it. */
@Composable
private fun CameraSettingsMainScreen(
    viewModel: CameraSettingsViewModel,
    navController: NavHostController,
    onBack: () -> Unit,
) {
    val cameraViewState by viewModel.cameraViewState.collectAsState()
    Scaffold(
        topBar = {
            PelneTroTopBar(
                title = (cameraViewState as? ViewModelResult.Success)?.value?.camera?.name.orEmpty(),
                navIcon = Icons.ARROW_LEFT.resId,
                onNavClick = onBack
            )
        }
    ) { padding ->
        when (val state = cameraViewState) {
            is ViewModelResult.Processing -> ProgressSpinnerModalDefaultText()
            is ViewModelResult.Success -> Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            ) {
                val context = LocalContext.current
                CameraDeviceInformation(
                    camera = state.value.camera,
                    onFirmwareClicked = {},
                    onDeviceLocationClicked = {},
                    onInstallationGuideClicked = {
                        launchWebView(context, state.value.camera.cameraType, WebContentType.InstallationGuide)
                    },
                    onTroubleshootClicked = {},
                    hasFirmwareUpdate = false
                )
                state.value.settings?.let { settings ->
                    CameraNotificationsSettings(
                        notificationSettings = settings.notification,
                        viewModel = viewModel,
                        hasDoorbell = state.value.camera.cameraType == Doorbell.CameraType.EagleDoorbell,
                        isDoorbellActive = false,
                        onDismissBanner = {},
                        onNotificationModesClicked = { navController.navigate(ROUTE_NOTIFICATION_MODES) },
                        onDoorbellNotificationClicked = {}
                    )
                    CameraVideo(
                        viewModel = viewModel,
                        currentSettings = settings,
                        onNightVisionClicked = {},
                        onVideoQualityClicked = {},
                        onWatermarkClicked = {},
                        onDismissBanner = {},
                        onPrivacyZoneClicked = {}
                    )
                }
                CameraUtilities(
                    camera = state.value.camera,
                    onRemoveDeviceClicked = {},
                    onRestartDeviceClicked = remember(navController) { RestartDeviceReference(navController) },
                    onWifiConnectionClicked = {}
                )
            }
            is ViewModelResult.Failure -> ErrorScreen(
                modifier = Modifier.padding(padding),
                title = stringResource(R.string.common_error_title),
                message = stringResource(R.string.common_error_generic_message),
                showPrimaryButton = true,
                primaryButtonText = stringResource(R.string.common_retry),
                onPrimaryButtonClick = { viewModel.refreshCamera() }
            )
        }
    }
}

/** Opens the camera's restart screens. */
internal fun onRestartDeviceClicked(navController: NavHostController) = navController.navigate(ROUTE_RESTART_DEVICE)

/** Opens the camera's installation guide; nothing while the camera is not known yet. */
internal fun onInstallationGuideClicked(doorbellState: MutableState<Doorbell?>, context: Context) {
    doorbellState.value?.let { camera -> launchWebView(context, camera.cameraType, WebContentType.InstallationGuide) }
}

internal fun dismissBanners(bannerState: MutableState<Boolean>, otherBannerState: MutableState<Boolean>) {
    bannerState.value = false
    otherBannerState.value = false
}
