/*
 * Builds the camera settings navigation graph: a main list whose rows navigate to string routes,
 * and the sub-screens those routes show. Most sub-screens read the shared
 * CameraSettingsViewModel's camera state and send changes back through its updateSettings, mapping
 * domain enums onto DTO enums by name. Two routes carry the doorbell and house IDs as path
 * arguments, which a Hilt view model scoped to that route reads. SettingScreen gives the simple
 * pick-one screens a common top bar and draws them only once settings can be extracted. Every
 * sub-screen goes back by popping the one controller that CameraSettingsNavHost creates, while the
 * main list leaves through onBack.
 */
package com.brabefen.luna.cameras.settings.view

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms_cameras_common.geofence.HouseLocationNavHost
import com.brabefen.luna.alarms_cameras_common.geofence.UpdatingGeofenceSettings
import com.brabefen.luna.cameras.cms.WebContentType
import com.brabefen.luna.cameras.onboarding.CameraOnboardActivity
import com.brabefen.luna.cameras.settings.CameraSettingsActivity
import com.brabefen.luna.cameras.settings.geofence.PrivacyModeGeofenceNavHost
import com.brabefen.luna.cameras.settings.geofence.PrivacyModeGeofenceViewModel
import com.brabefen.luna.cameras.cms.launchWebView
import com.brabefen.luna.cameras.settings.dto.EagleSettingsDto
import com.brabefen.luna.cameras.settings.schedules.CameraSchedulesNavHost
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.cameras.settings.viewmodel.extractSettings
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.utils.viewmodel.successOrNull
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import kotlinx.coroutines.Deferred
import java.time.LocalTime

/**
 * Each route string must be unique within the NavHost, because navigate matches destinations by
 * these strings.
 */
const val ROUTE_SETTINGS_MAIN = "SETTINGS_MAIN"
const val ROUTE_RESTART_DEVICE = "SUB_RESTART_DEVICE"
const val ROUTE_NOTIFICATION_MODES = "SUB_NOTIFICATION_MODES"
const val ROUTE_REMOVE_DEVICE = "SUB_REMOVE_DEVICE"
const val ROUTE_VIDEO_QUALITY = "SUB_VIDEO_QUALITY"
const val ROUTE_NIGHT_VISION = "SUB_NIGHT_VISION"
const val ROUTE_WATERMARK = "SUB_WATERMARK"
const val ROUTE_SPEAKER_VOLUME = "SUB_SPEAKER_VOLUME"
const val ROUTE_STATUS_LED = "SUB_STATUS_LED"
const val ROUTE_FIRMWARE = "SUB_FIRMWARE"
const val ROUTE_WIFI_CONNECTION = "SUB_WIFI_CONNECTION"
const val ROUTE_PRIVACY_ZONES = "SUB_PRIVACY_ZONES"
const val ROUTE_IMAGE_BRIGHTNESS = "SUB_IMAGE_BRIGHTNESS"
const val ROUTE_DOORBELL_NOTIFICATIONS = "SUB_DOORBELL_NOTIFICATIONS"
const val ROUTE_SCHEDULES = "SUB_SCHEDULES"
/**
 * This route and the next are only prefixes: they are registered with "/{doorbell id}/{house id}"
 * appended, so navigating to the bare constant matches no destination.
 */
const val ROUTE_ARRIVING_LEAVING = "SUB_ARRIVING_LEAVING"
const val ROUTE_DOORBELL_GEOFENCE = "SUB_DOORBELL_GEOFENCE"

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
    // This one controller owns the settings back stack, and every sub-screen's back or dismiss
    // action pops it, returning to ROUTE_SETTINGS_MAIN.
    val navController = rememberNavController()
    MainTheme {
        // The main list is the start destination, so nothing is under it on this stack and leaving
        // it goes through onBack instead of a pop.
        NavHost(navController = navController, startDestination = ROUTE_SETTINGS_MAIN) {
            defaultTransitionComposable(ROUTE_SETTINGS_MAIN) {
                CameraSettingsMainScreen(cameraSettingsViewModel, navController, onBack)
            }
            // Schedules gets its own nested controller, so its inner steps stay off this back
            // stack; both finishing and navigating back pop this whole route.
            defaultTransitionComposable(ROUTE_SCHEDULES) {
                // preselectedCamera stays null until the camera state is Success.
                val cameraState by cameraSettingsViewModel.cameraViewState.collectAsState()
                CameraSchedulesNavHost(
                    controller = rememberNavController(),
                    houseId = houseId,
                    preselectedCamera = cameraState.successOrNull()?.camera,
                    showTimePickerDialog = showTimePickerDialog,
                    onNavigateBack = { navController.popBackStack() },
                    onFinish = { navController.popBackStack() },
                )
            }
            // The camera and its house are the route's arguments, which the privacy mode view model reads.
            val cameraArguments = listOf(
                navArgument(CameraSettingsActivity.KEY_DOORBELL_ID) { type = NavType.StringType },
                navArgument(CameraSettingsActivity.KEY_HOUSE_ID) { type = NavType.StringType },
            )
            // The argument keys are wrapped in braces as placeholders. Navigating to
            // ROUTE_ARRIVING_LEAVING followed by "/<id>/<house>" fills both of them in order.
            val cameraPath = "{${CameraSettingsActivity.KEY_DOORBELL_ID}}/{${CameraSettingsActivity.KEY_HOUSE_ID}}"
            defaultTransitionComposable("$ROUTE_ARRIVING_LEAVING/$cameraPath", arguments = cameraArguments) {
                // This screen gets no IDs as parameters; they arrive only through the route
                // arguments declared above.
                PrivacyModeGeofenceNavHost(onBackPressed = { navController.popBackStack() })
            }
            defaultTransitionComposable("$ROUTE_DOORBELL_GEOFENCE/$cameraPath", arguments = cameraArguments) {
                // The geofence screen uses the same two arguments, and the notifications screen
                // below fills them in.
                DoorbellGeofenceLocation(onBack = { navController.popBackStack() })
            }
            // Both writes from this screen pass userSettings = true, while the other setting
            // screens call updateSettings with its default.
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
            // Restart and speaker volume take the view model itself rather than a settings
            // snapshot, and statusBarColor is passed straight through.
            defaultTransitionComposable(ROUTE_RESTART_DEVICE) {
                CameraSubRestart(cameraSettingsViewModel, statusBarColor) { navController.popBackStack() }
            }
            defaultTransitionComposable(ROUTE_VIDEO_QUALITY) {
                SettingScreen(cameraSettingsViewModel, R.string.settings_quality_title, navController) { settings ->
                    CameraSubVideoQuality(settings) { level ->
                        cameraSettingsViewModel.updateSettings {
                            // Level is mapped to LevelDto by constant name, e.g. Level.MEDIUM
                            // becomes LevelDto.MEDIUM, so the two enums must share names or
                            // valueOf throws IllegalArgumentException.
                            it.copy(videoDto = it.videoDto.copy(videoStreamingQuality = EagleSettingsDto.LevelDto.valueOf(level.name)))
                        }
                    }
                }
            }
            // Configuring the doorbell geofence navigates with the doorbellId parameter and the
            // loaded camera's house ID, filling the two placeholders of ROUTE_DOORBELL_GEOFENCE.
            defaultTransitionComposable(ROUTE_DOORBELL_NOTIFICATIONS) {
                val context = LocalContext.current
                val cameraState by cameraSettingsViewModel.cameraViewState.collectAsState()
                // This shadows the houseId parameter with the loaded camera's house ID, which is
                // empty while the camera is not loaded.
                val houseId = cameraState.successOrNull()?.camera?.houseID.orEmpty()
                // remember(houseId) builds a new location flow only when the ID changes, e.g. from
                // "" to the real ID once loading finishes. The value is null until the flow first
                // emits.
                val geoFence by remember(houseId) { cameraSettingsViewModel.geoFenceRepository.getHouseLocationFlow(houseId) }
                    .collectAsState(initial = null)
                val geofenceAction by cameraSettingsViewModel.doorbellGeofenceOrDefault.collectAsState()
                CameraDoorbellNotificationModesScreen(
                    onTopAppBarClickLeft = { navController.popBackStack() },
                    onNotificationModeSet = { mode -> cameraSettingsViewModel.setDoorbellNotificationMode(mode) },
                    onDoorbellNotificationsCheckedChange = { on -> cameraSettingsViewModel.setEnableDoorbellNotifications(on, context) },
                    onDoorbellGeofenceConfigure = { navController.navigate("$ROUTE_DOORBELL_GEOFENCE/$doorbellId/$houseId") },
                    cameraState = cameraState,
                    geoFenceEntity = geoFence,
                    doorbellGeofenceAction = geofenceAction,
                )
            }
            // The brightness choice is written to deviceDto.brightness through the same name
            // mapping as video quality.
            defaultTransitionComposable(ROUTE_IMAGE_BRIGHTNESS) {
                SettingScreen(cameraSettingsViewModel, R.string.aof_ToauSc, navController) { settings ->
                    CameraSubImageBrightness(settings) { level ->
                        cameraSettingsViewModel.updateSettings {
                            it.copy(deviceDto = it.deviceDto.copy(brightness = EagleSettingsDto.LevelDto.valueOf(level.name)))
                        }
                    }
                }
            }
            defaultTransitionComposable(ROUTE_NIGHT_VISION) {
                SettingScreen(cameraSettingsViewModel, R.string.settings_night_vision_title, navController) { settings ->
                    CameraSubNightVision(settings) { on, change ->
                        cameraSettingsViewModel.updateSettings {
                            // Only the videoDto field named by the SettingChange is replaced. The
                            // when has no else branch, so any new SettingChange constant needs its
                            // own branch here.
                            it.copy(
                                videoDto = when (change) {
                                    SettingChange.NIGHT_VISION_ENABLED -> it.videoDto.copy(nightVisionEnabled = on)
                                    SettingChange.NIGHT_VISION_COLORED -> it.videoDto.copy(nightVisionColored = on)
                                    SettingChange.NIGHT_VISION_INFRARED_LED -> it.videoDto.copy(nightVisionInfraredLED = on)
                                }
                            )
                        }
                    }
                }
            }
            defaultTransitionComposable(ROUTE_WATERMARK) {
                SettingScreen(cameraSettingsViewModel, R.string.settings_watermark_title, navController) { settings ->
                    CameraSubWatermark(settings) { watermark ->
                        cameraSettingsViewModel.updateSettings {
                            // Watermark is mapped to WatermarkDto by constant name, so the two
                            // enums must list the same names.
                            it.copy(videoDto = it.videoDto.copy(watermarkDto = EagleSettingsDto.WatermarkDto.valueOf(watermark.name)))
                        }
                    }
                }
            }
            defaultTransitionComposable(ROUTE_SPEAKER_VOLUME) {
                CameraSubSpeakerVolume(cameraSettingsViewModel, statusBarColor) { navController.popBackStack() }
            }
            defaultTransitionComposable(ROUTE_STATUS_LED) {
                SettingScreen(cameraSettingsViewModel, R.string.aof_B0v8lq, navController) { settings ->
                    CameraSubStatusLed(settings) { mode ->
                        cameraSettingsViewModel.updateSettings {
                            // The LED mode is mapped to StatusLedDto by name and stored in
                            // statusLEDEnabled.
                            it.copy(deviceDto = it.deviceDto.copy(statusLEDEnabled = EagleSettingsDto.StatusLedDto.valueOf(mode.name)))
                        }
                    }
                }
            }
            defaultTransitionComposable(ROUTE_FIRMWARE) {
                val cameraState by cameraSettingsViewModel.cameraViewState.collectAsState()
                val firmware by cameraSettingsViewModel.firmwareViewState.collectAsState()
                // Nothing is drawn until the camera state is Success. startLiveStream is fixed to
                // false and onCheckedChange does nothing, because the firmware screen draws
                // nothing from either.
                cameraState.successOrNull()?.camera?.let { camera ->
                    CameraSubFirmwareUpdate(
                        updateClick = { cameraSettingsViewModel.startFirmwareUpdate() },
                        doorbell = camera,
                        updateVersion = firmware.availableVersion,
                        isUpdateInProgress = firmware.isUpdateInProgress,
                        startLiveStream = false,
                        onCheckedChange = {},
                        onDismiss = { navController.popBackStack() },
                    )
                }
            }
            defaultTransitionComposable(ROUTE_WIFI_CONNECTION) {
                val context = LocalContext.current
                val cameraState by cameraSettingsViewModel.cameraViewState.collectAsState()
                cameraState.successOrNull()?.camera?.let { camera ->
                    CameraSubWifiConnection(camera, onNavigateBack = { navController.popBackStack() }) {
                        // The onboarding activity is started only once findSetupResources hands
                        // back its resources, and it runs with the camera's serial and reonboard =
                        // true.
                        cameraSettingsViewModel.findSetupResources { resources ->
                            context.startActivity(CameraOnboardActivity.createIntent(context, camera.serial, resources, reonboard = true))
                        }
                    }
                }
            }
            defaultTransitionComposable(ROUTE_PRIVACY_ZONES) {
                val cameraState by cameraSettingsViewModel.cameraViewState.collectAsState()
                // The zone editor is shown only when the camera has loaded and its settings are
                // non-null; otherwise the route is blank.
                cameraState.successOrNull()?.let { shown ->
                    shown.settings?.let { settings ->
                        CameraSubSelectZones(
                            viewModel = cameraSettingsViewModel,
                            camera = shown.camera,
                            detectionZones = settings.privacyZones,
                            onZoneSaved = { navController.popBackStack() },
                            onNavigateBack = { navController.popBackStack() },
                            onSave = { zone ->
                                cameraSettingsViewModel.updateSettings {
                                    // The new privacyZones replaces the stored one whole, built
                                    // from the edited zone's resolution and cell list. The screen
                                    // itself pops through onZoneSaved once the save reports
                                    // success.
                                    it.copy(privacyZones = EagleSettingsDto.CameraZoneDto(zone.resolution, zone.zones))
                                }
                            },
                            type = ZoneType.Privacy,
                        )
                    }
                }
            }
            // Once the removal finishes, openKeychain runs instead of popping, so the user leaves
            // the settings entirely. statusBarColor is passed in as bannerId.
            defaultTransitionComposable(ROUTE_REMOVE_DEVICE) {
                val context = LocalContext.current
                CameraSubRemoveDevice(
                    viewModel = cameraSettingsViewModel,
                    bannerId = statusBarColor,
                    onRemoveDeviceHelpClicked = {
                        cameraSettingsViewModel.cameraViewState.value.successOrNull()?.camera?.let { camera ->
                            launchWebView(context, camera.cameraType, WebContentType.InstallationGuide)
                        }
                    },
                    onTopAppBarClickLeft = { navController.popBackStack() },
                    onDeviceRemoved = openKeychain,
                )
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
    // The title stays empty until the state is Success. On Failure the retry button calls
    // refreshCamera, which feeds this same state.
    val cameraViewState by viewModel.cameraViewState.collectAsState()
    val firmware by viewModel.firmwareViewState.collectAsState()
    // The firmware check is keyed on Unit, so it runs each time this screen enters composition,
    // not on each recomposition.
    LaunchedEffect(Unit) { viewModel.checkForFirmwareUpdate() }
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
                // The context is captured here so the installation guide click can open the web
                // view.
                val context = LocalContext.current
                // The firmware row shows an update when availableVersion is not empty, the same
                // test CameraSubFirmwareUpdate uses for its update button.
                CameraDeviceInformation(
                    camera = state.value.camera,
                    onFirmwareClicked = { navController.navigate(ROUTE_FIRMWARE) },
                    onDeviceLocationClicked = {},
                    onInstallationGuideClicked = {
                        launchWebView(context, state.value.camera.cameraType, WebContentType.InstallationGuide)
                    },
                    onTroubleshootClicked = {},
                    hasFirmwareUpdate = firmware.availableVersion.isNotEmpty()
                )
                // Notification, device and video sections appear only when settings are non-null,
                // while device information and utilities always show. The doorbell row counts only
                // for EagleDoorbell.
                state.value.settings?.let { settings ->
                    CameraNotificationsSettings(
                        notificationSettings = settings.notification,
                        viewModel = viewModel,
                        hasDoorbell = state.value.camera.cameraType == Doorbell.CameraType.EagleDoorbell,
                        isDoorbellActive = false,
                        onDismissBanner = {},
                        onNotificationModesClicked = { navController.navigate(ROUTE_NOTIFICATION_MODES) },
                        onDoorbellNotificationClicked = { navController.navigate(ROUTE_DOORBELL_NOTIFICATIONS) }
                    )
                    // The arriving and leaving route is built from the loaded camera's ID and
                    // house ID, filling the two argument placeholders.
                    CameraDeviceSettings(
                        modifier = Modifier,
                        currentSettings = settings,
                        viewModel = viewModel,
                        onImageBrightnessClicked = { navController.navigate(ROUTE_IMAGE_BRIGHTNESS) },
                        onStatusLedClicked = { navController.navigate(ROUTE_STATUS_LED) },
                        onSpeakerVolumeClicked = { navController.navigate(ROUTE_SPEAKER_VOLUME) },
                        onSchedulesClicked = { navController.navigate(ROUTE_SCHEDULES) },
                        onArrivingLeavingClicked = {
                            navController.navigate("$ROUTE_ARRIVING_LEAVING/${state.value.camera.ID}/${state.value.camera.houseID}")
                        },
                        cameraType = state.value.camera.cameraType,
                    )
                    CameraVideo(
                        viewModel = viewModel,
                        currentSettings = settings,
                        onNightVisionClicked = { navController.navigate(ROUTE_NIGHT_VISION) },
                        onVideoQualityClicked = { navController.navigate(ROUTE_VIDEO_QUALITY) },
                        onWatermarkClicked = { navController.navigate(ROUTE_WATERMARK) },
                        onDismissBanner = {},
                        onPrivacyZoneClicked = { navController.navigate(ROUTE_PRIVACY_ZONES) }
                    )
                }
                // remember(navController) keeps the same references for as long as the controller
                // is unchanged, so they are not rebuilt on every recomposition.
                CameraUtilities(
                    camera = state.value.camera,
                    onRemoveDeviceClicked = remember(navController) { RemoveDeviceReference(navController) },
                    onRestartDeviceClicked = remember(navController) { RestartDeviceReference(navController) },
                    onWifiConnectionClicked = { navController.navigate(ROUTE_WIFI_CONNECTION) }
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

/** The house location screens the doorbell's geofence starts from, once the stored location is read. */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
private fun DoorbellGeofenceLocation(onBack: () -> Unit) {
    // hiltViewModel is scoped to this route's back stack entry, whose arguments are the doorbell
    // and house IDs.
    val geofenceViewModel: PrivacyModeGeofenceViewModel = hiltViewModel()
    val geofenceState by geofenceViewModel.geoFenceUiState.collectAsState()
    // null means the choice between editing an existing location and creating a new one has not
    // been made yet.
    var isNewLocation by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(Unit) { geofenceViewModel.loadHouseLocation() }
    // The choice is made once, when loading ends as LOADED or FAILURE: with no stored location
    // isNew is true, otherwise false. Later state changes, such as a save, do not change it.
    if (isNewLocation == null && geofenceState.updatingGeofenceSettings in listOf(UpdatingGeofenceSettings.LOADED, UpdatingGeofenceSettings.FAILURE)) {
        isNewLocation = geofenceState.storedHouseLocation == null
    }
    when (val isNew = isNewLocation) {
        // The spinner shows until that choice is made, so HouseLocationNavHost never starts with a
        // guessed mode.
        null -> ProgressSpinnerModalDefaultText()
        else -> HouseLocationNavHost(
            isEditing = isNew,
            geofenceViewModel = geofenceViewModel,
            onCancel = onBack,
            onDone = onBack,
            onHouseLocationRemoved = onBack,
        )
    }
}

/** A setting's own screen: its title over the choices [content] draws from the camera's settings. */
@Composable
private fun SettingScreen(
    viewModel: CameraSettingsViewModel,
    title: Int,
    navController: NavHostController,
    content: @Composable ColumnScope.(EagleSettings) -> Unit,
) {
    // Every screen built on this template pops the shared controller from its top bar, the same
    // way the other sub-screens go back.
    val cameraViewState by viewModel.cameraViewState.collectAsState()
    Scaffold(
        topBar = {
            PelneTroTopBar(title = stringResource(title), navIcon = Icons.ARROW_LEFT.resId, onNavClick = { navController.popBackStack() })
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // While extractSettings gives null, such as during loading or after a failure, only
            // the title bar over an empty column is shown.
            cameraViewState.extractSettings()?.let { content(it) }
        }
    }
}

/** Opens the camera's restart screens. */
internal fun onRestartDeviceClicked(navController: NavHostController) = navController.navigate(ROUTE_RESTART_DEVICE)

/** Opens the camera's removal screens. */
internal fun onRemoveDeviceClicked(navController: NavHostController) = navController.navigate(ROUTE_REMOVE_DEVICE)

/** Opens the camera's installation guide; nothing while the camera is not known yet. */
internal fun onInstallationGuideClicked(doorbellState: State<Doorbell?>, context: Context) {
    // This does nothing while the state holds null.
    doorbellState.value?.let { camera -> launchWebView(context, camera.cameraType, WebContentType.InstallationGuide) }
}

/**
 * Both flags are set to false whatever they held before, so one call hides both banners.
 */
internal fun dismissBanners(bannerState: MutableState<Boolean>, otherBannerState: MutableState<Boolean>) {
    bannerState.value = false
    otherBannerState.value = false
}
