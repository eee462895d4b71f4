/*
 * Renders the settings screen of a PirAlarmDevice inside a fragment's ComposeView and routes its
 * taps to navigation, activity launches and view-model updates. The fragment collects device,
 * security-area, loading and integration state from the activity-scoped
 * AlarmDeviceSettingsViewModel and IntegrationsEventBus. It then hands those values and its
 * callbacks to MotionSensorSettingsScreen. That screen tracks status-bar, banner and back-press
 * state and builds MotionSensorScaffoldContent. Toggling a notification switch records the
 * property in the view model and sends a copied device back through onDeviceUpdated to
 * updateAlarmDevice. The internal wrappers at the end expose the private section composables
 * outside this file.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.SensorContactMode
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.PirAlarmDevice
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.sharedUseCases.integrations.IntegrationActionType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationEventType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationsEventBus
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.map
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.alarms.model.getArmModeAsStringResourceId
import com.brabefen.luna.sharedUseCases.integrations.Utils
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.PelneTroVerticalSpacer96
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Hilt entry point hosting the screen; it keeps no state beyond the shared view model, and every
 * callback passed down is either a method of this fragment or a lambda capturing it.
 */
@AndroidEntryPoint
class MotionSensorSettingsFragment : Fragment() {
    /**
     * Scoped to the host activity, so every fragment of that activity that asks for it through
     * activityViewModels gets the same instance and its device and hub state.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base result is discarded; the view returned is always a fresh ComposeView.
        super.onCreateView(inflater, container, savedInstanceState)

        // Read once when the view is created and passed down as an Int; MotionSensorSettingsScreen
        // receives it as bannerCount and compares it with 1 to decide how it handles saved-change
        // events and back presses.
        val statusBarColor = requireActivity().window.statusBarColor
        return ComposeView(requireContext()).apply {
            setContent {
                Content(statusBarColor)
            }
        }
    }

    @Composable
    private fun Content(statusBarColorArg: Int) {
        // Each collectAsState subscribes while Content is composed and recomposes on every new
        // value; without an initial argument these must be StateFlows, so a current value always
        // exists.
        val securityAreasResult by viewModel.securityAreasProcessingState.collectAsState()
        val currentDevice by viewModel.currentDevice.collectAsState()
        val isLoading by viewModel.loading.collectAsState()
        val integrations by IntegrationsEventBus.events.collectAsState()
        // Re-evaluated whenever the list of integration events changes
        val isCameraIntegrationEnabled = remember(integrations) {
            // Held in a MutableState so launchCameraActivity can read its value at tap time; the
            // device id used is the one current when the integration list last changed, since
            // integrations is the only key.
            mutableStateOf(IntegrationsEventBus.hasSensorActivatedAndCameraRecordingIntegration(currentDevice.id))
        }
        // Not collected here; the Flow is mapped to whether a disconnected integration exists, and
        // the screen collects it into its positive banner state.
        val disconnectIntegration =
            IntegrationsEventBus.disconnectedIntegration
        // Passed as toggleFlow; a true emission can switch the status bar to transparent inside
        // the screen.
        val isChangedSavedState = viewModel.changeSavedSuccessfully
        // The screen below is composed in both cases, so the spinner is added alongside it rather
        // than replacing it.
        if (isLoading == true) {
            ProgressSpinnerModalDefaultText()
        }

        // Arguments are positional, so each callback lands in the screen parameter at its place:
        // chime tone in onSaveClick, signal test in onCancelClick, disconnect in onResetClick,
        // edit name in onInfoClick, edit location in onPairClick, sensitivity in onTestClick,
        // security areas in onSecurityClick, device details in onArmClick, CMS test in
        // onDisarmClick. The cast throws ClassCastException for any other AlarmDevice. Bound
        // references are wrapped in remember keyed on the fragment, so the same reference objects
        // are reused across recompositions.
        MotionSensorSettingsScreen(
            viewModel,
            currentDevice as PirAlarmDevice,
            isCameraIntegrationEnabled.value,
            statusBarColorArg,
            disconnectIntegration.map { it != null },
            remember(this) { ::onNavigateBack },
            remember(this) { ::onChangeChimeTone },
            remember(this) { ::onChangeContactMode },
            remember(this) { ::onTestDeviceSignal },
            remember(this) { ::onDisconnectDevice },
            remember(this) { ::navigateToEditDeviceName },
            remember(this) { ::navigateToEditDeviceLocation },
            remember(this) { ::navigateToMotionSensitivity },
            remember(this) { ::navigateToSecurityAreas },
            {
                // Passes the state holder rather than its value, so the enabled flag is read when
                // the row is tapped.
                launchCameraActivity(
                    this,
                    isCameraIntegrationEnabled
                )
            },
            {
                // Every change made by a notification switch ends here and replaces the device
                // held by the view model.
                onDeviceUpdated(this, it)
            },
            when (securityAreasResult) {
                is ViewModelResult.Success -> {
                    (securityAreasResult as ViewModelResult.Success<List<SecurityArea>>).value
                }
                else -> listOf()
            },
            { openDeviceDetails(this, currentDevice) },
            {
                // Uses the device captured in the current composition, not one re-read from the
                // view model at tap time.
                launchTestCmsContent(this, currentDevice)
            },
            isChangedSavedState
        )

    }

    /**
     * Takes the fragment explicitly so the lambdas in Content can call it with this; the device
     * arrives already copied with the changed flag.
     */
    private fun onDeviceUpdated(fragment: MotionSensorSettingsFragment, updatedDevice: PirAlarmDevice) {
        fragment.viewModel.updateAlarmDevice(updatedDevice)
    }

    /**
     * Opens CMS content for the device's serial with the TESTING_NO_MOTION type; requireContext
     * throws if the fragment is detached when the row is tapped.
     */
    private fun launchTestCmsContent(fragment: MotionSensorSettingsFragment, currentDevice: AlarmDevice) {
        AlarmCmsLauncher.launchCmsContent(
            fragment.requireContext(),
            currentDevice.serial,
            CmsType.TESTING_NO_MOTION
        )
    }

    /**
     * Identifies the device to the details screen by its serial, not its id.
     */
    private fun openDeviceDetails(fragment: MotionSensorSettingsFragment, currentDevice: AlarmDevice) {
        fragment.navigateToDeviceDetails(currentDevice.serial)
    }

    /**
     * Starts the connect-to-camera flow for a sensor-activated event that triggers doorbell camera
     * recording; hub id, house id and device id are read from the view model at tap time, so they
     * reflect its latest values.
     */
    private fun launchCameraActivity(
        fragment: MotionSensorSettingsFragment,
        isCameraIntegrationEnabled: MutableState<Boolean>
    ) {
        AlarmDeviceSettingsActivity.launchConnectToCameraActivity(
            fragment.requireContext(),
            isCameraIntegrationEnabled.value,
            IntegrationEventType.ALARM_SENSOR_ACTIVATED,
            IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING,
            fragment.viewModel.currentHub.value.id,
            fragment.viewModel.currentHub.value.houseId,
            fragment.viewModel.currentDevice.value.id
        )
    }

    /**
     * Non-global Directions actions like this one are defined from this destination; navigate
     * throws if the controller's current destination has no such action.
     */
    private fun onChangeChimeTone() {
        findNavController().navigate(
            MotionSensorSettingsFragmentDirections
                .actionAlarmDeviceSettingsMotionSensorSettingsToDeviceSettingsChangeChimeTones()
        )
    }

    /**
     * The chosen mode is passed as the action's argument to the contact-mode screen.
     */
    private fun onChangeContactMode(contactMode: SensorContactMode) {
        findNavController().navigate(
            MotionSensorSettingsFragmentDirections
                .actionAlarmDeviceSettingsMotionSensorSettingsToAlarmDoorContactModeFragment(contactMode)
        )
    }

    /**
     * Passes the host activity; requireActivity throws if the fragment is detached.
     */
    private fun onTestDeviceSignal() {
        viewModel.launchTestActivity(requireActivity())
    }

    /**
     * A global action, reachable from any destination of the graph that declares it.
     */
    private fun onDisconnectDevice() = findNavController().navigate(
        MotionSensorSettingsFragmentDirections.actionGlobalDeviceSettingsDisconnectDevice()
    )

    /**
     * Pops only this destination; the screen's BackHandler consumes system back presses but does
     * not intercept this call.
     */
    private fun onNavigateBack() {
        findNavController().popBackStack()
    }

    private fun navigateToEditDeviceName() = findNavController().navigate(
        MotionSensorSettingsFragmentDirections.actionGlobalDeviceSettingsEditDeviceName()
    )

    /**
     * Navigates by raw destination id with a hand-built bundle instead of generated directions, so
     * the argument key string is not checked at compile time.
     */
    private fun navigateToDeviceDetails(deviceSerialNumber: String) = findNavController().navigate(
        R.id.deviceDetailsFragment,
        bundleOf("deviceSerialNumber" to deviceSerialNumber)
    )

    private fun navigateToSecurityAreas() {
        findNavController().navigate(
            MotionSensorSettingsFragmentDirections.actionGlobalDeviceSettingsMoveDeviceToAnotherSecurityArea()
        )
    }

    /**
     * Public, unlike the other navigation methods; it reaches the screen through onTestClick.
     */
    fun navigateToMotionSensitivity() {
        findNavController().navigate(
            MotionSensorSettingsFragmentDirections
                .actionAlarmDeviceSettingsMotionSensorSettingsToAlarmDeviceSettingsMotionDetectionSensitivity()
        )
    }

    private fun navigateToEditDeviceLocation() {
        findNavController().navigate(
            MotionSensorSettingsFragmentDirections.actionGlobalDeviceSettingsEditDeviceLocation()
        )
    }
}

/**
 * The name sits in a read-only field whose onValueChange ignores input, so the pencil icon's
 * onClick is the only way to act on it.
 */
@Composable
private fun DeviceName(device: PirAlarmDevice, onClick: () -> Unit) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PelneTroSectionHeader(stringResource(R.string.panel_device_name_title))
        PelneTroInputField(
            modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
            value = device.name,
            onValueChange = { },
            readOnly = true,
            trailingIcon = Icons.PENCIL,
            onTrailingIconClick = onClick,
        )
    }
}

/**
 * Each switch works in two steps, in order: it records the changed key and value in
 * model.updatedProperties, then sends a copy of the device with only that flag changed through
 * onDeviceUpdated. The key strings match the copied property names. The checked state comes from
 * device, so a switch shows its new value only after a recomposition with the updated device.
 */
@Composable
private fun DeviceNotifications(
    model: AlarmDeviceSettingsViewModel,
    device: PirAlarmDevice,
    onDeviceUpdated: (PirAlarmDevice) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PelneTroSectionHeader(stringResource(R.string.settings_notification_title))
        PelneTroSwitchItem(
            title = stringResource(R.string.settings_motion_sensor_tamper_alerts),
            subtitle = stringResource(R.string.settings_motion_sensor_tamper_alerts_description),
            isChecked = device.tamperEnabled,
            onCheckedChange = {
                model.updatedProperties.addProperty("tamperEnabled", it)
                onDeviceUpdated(
                    device.copy(tamperEnabled = it)
                )
            },
        )
        PelneTroSwitchItem(
            title = stringResource(R.string.settings_motion_sensor_rf_supervision),
            subtitle = stringResource(R.string.settings_motion_sensor_rf_supervision_description),
            isChecked = device.rfSupervisionEnabled,
            onCheckedChange = {
                model.updatedProperties.addProperty("rfSupervisionEnabled", it)
                onDeviceUpdated(
                    device.copy(rfSupervisionEnabled = it)
                )
            },
        )
    }
}

/**
 * A chime value of 0 means unset and shows the not-defined text; any other value n, for example 3,
 * fills the numbered chime string with 3. The sensitivity when has no else branch, so it covers
 * LOW, MID and HIGH, and it reuses the camera frame-capture sensitivity strings.
 */
@Composable
private fun DeviceSettings(
    device: PirAlarmDevice,
    onChimeClick: () -> Unit,
    onSensitivityClick: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PelneTroSectionHeader(stringResource(R.string.settings_motion_sensor_settings_title))
        PelneTroListItem(
            title = stringResource(R.string.setting_chime_title),
            subTitle = if (device.chime == 0) {
                stringResource(R.string.settings_general_notDefined)
            } else stringResource(R.string.setting_chime_n_title, device.chime),
            onClick = onChimeClick,
        )
        PelneTroListItem(
            title = stringResource(R.string.settings_device_sensitivity_title),
            subTitle = when (device.sensitivity) {
                PirAlarmDevice.Sensitivity.LOW -> stringResource(R.string.settings_camera_frame_capture_low_sensitivity)
                PirAlarmDevice.Sensitivity.MID -> stringResource(R.string.settings_camera_frame_capture_mid_sensitivity)
                PirAlarmDevice.Sensitivity.HIGH -> stringResource(R.string.settings_camera_frame_capture_high_sensitivity)
            },
            onClick = onSensitivityClick,
        )
    }
}

/**
 * Generic callbacks: the first backs the test row, the second the pairing-code row.
 */
@Composable
private fun DeviceUtilities(
    onFirstClick: () -> Unit,
    onSecondClick: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PelneTroSectionHeader(stringResource(R.string.settings_motion_sensor_utilities))
        PelneTroListItem(
            title = stringResource(R.string.settings_motion_sensor_test),
            onClick = onFirstClick,
        )
        PelneTroListItem(
            title = stringResource(R.string.settings_motion_sensor_getPairingCode),
            onClick = onSecondClick,
        )
    }
}

/**
 * Builds status-bar, banner and back-press state around MotionSensorScaffoldContent and renames
 * the incoming callbacks to that content's parameters.
 */
@Composable
fun MotionSensorSettingsScreen(
    model: AlarmDeviceSettingsViewModel,
    device: PirAlarmDevice,
    isEnabled: Boolean,
    bannerCount: Int,
    bannerFlow: Flow<Boolean>,
    onBack: () -> Unit,
    onSaveClick: () -> Unit,
    onModeSelected: (SensorContactMode) -> Unit,
    onCancelClick: () -> Unit,
    onResetClick: () -> Unit,
    onInfoClick: () -> Unit,
    onPairClick: () -> Unit,
    onTestClick: () -> Unit,
    onSecurityClick: () -> Unit,
    onIntegrationClick: () -> Unit,
    onDeviceUpdated: (PirAlarmDevice) -> Unit,
    securityAreas: List<SecurityArea>,
    onArmClick: () -> Unit,
    onDisarmClick: () -> Unit,
    toggleFlow: SharedFlow<Boolean>,
) {
    // Set after a saved-change event turns the status bar transparent; it enables the BackHandler
    // and is passed on as the negative banner state.
    val isFlagStateChanged = remember { mutableStateOf(false) }
    val systemUiController = rememberSystemUiController()
    // Scope for the back-press handler, which resets the status bar inside a coroutine.
    val scope = rememberCoroutineScope()
    // Mirrors bannerFlow: true while a disconnected integration exists.
    val showSsidBanner = remember { mutableStateOf(false) }

    // Keyed on Unit, so it starts once per entry into composition and keeps the toggleFlow,
    // bannerFlow and bannerCount it was first given. The two collections run in separate child
    // coroutines because collect suspends while its flow stays active, so a second collect placed
    // in sequence would never start.
    LaunchedEffect(Unit) {
        launch {
            // Only true emissions act, and only when bannerCount exceeds 1; with a bannerCount of
            // 1 or less, or a false value, nothing changes.
            toggleFlow.collect { state ->
                if (bannerCount > 1) {
                    if (state) {
                        // Light icons on a transparent bar; the flag set next lets the back
                        // handler undo this state.
                        systemUiController.setStatusBarColor(
                            color = Color.Transparent,
                            darkIcons = false
                        )
                        isFlagStateChanged.value = true
                    }
                }
            }
        }
        launch {
            bannerFlow.collect { state ->
                showSsidBanner.value = state
            }
        }
    }
    // Enabled only while the flag is set, so the first back press after a saved-change event is
    // consumed. It sets the bar transparent again, with dark icons only when bannerCount is at
    // most 1, and clears the flag. The next back press then reaches the normal handlers.
    BackHandler(
        enabled = isFlagStateChanged.value
    ) {
        scope.launch {
            systemUiController.setStatusBarColor(
                color = Color.Transparent,
                darkIcons = bannerCount <= 1
            )
            isFlagStateChanged.value = false
        }
    }
    // Computed once at first composition from the hub's house id; with no key, a later hub change
    // does not refresh it.
    val hasCamera = remember {
        mutableStateOf(
            Utils.hasCameraInHouse(
                model.currentHub.value.houseId
            )
        )
    }

    MainTheme {
        Surface {
            // Named arguments rename the callbacks again: onSaveClick becomes onSettingsClick,
            // onTestClick becomes onInfoClick, onCancelClick becomes onUtilitiesClick,
            // onDisarmClick becomes onUtilitiesDetailClick, onSecurityClick becomes
            // onInformationClick, onPairClick becomes onFirmwareClick, onArmClick becomes
            // onWarrantyClick and onResetClick becomes onRemoveClick; bannerCount goes in as
            // bannerColor. The three MutableState holders are passed whole, so the content can
            // read their current values.
            MotionSensorScaffoldContent(
                bannerColor = bannerCount,
                onBackClick = onBack,
                device = device,
                onNameClick = onInfoClick,
                onSettingsClick = onSaveClick,
                onInfoClick = onTestClick,
                onContactModeChanged = onModeSelected,
                model = model,
                onDeviceChanged = onDeviceUpdated,
                onUtilitiesClick = onCancelClick,
                onUtilitiesDetailClick = onDisarmClick,
                hasIntegrations = isEnabled,
                onIntegrationsClick = onIntegrationClick,
                securityAreas = securityAreas,
                onInformationClick = onSecurityClick,
                onFirmwareClick = onPairClick,
                onWarrantyClick = onArmClick,
                onRemoveClick = onResetClick,
                showIntegrationsState = hasCamera,
                positiveBannerState = showSsidBanner,
                negativeBannerState = isFlagStateChanged
            ).Content()
        }
    }
}

/**
 * The signal pair arrives pre-resolved: its first value is a string resource id for the label and
 * its second an icon resource id.
 */
@Composable
private fun DeviceInformation(
    device: PirAlarmDevice,
    securityAreas: List<SecurityArea>,
    onSecurityAreaClick: () -> Unit,
    onLocationClick: () -> Unit,
    onConnectionClick: () -> Unit,
    onFirmwareClick: () -> Unit,
    signal: Pair<Int, Int>,
    showSecurityArea: Boolean,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PelneTroSectionHeader(stringResource(R.string.settings_device_info_title))
        PelneTroListItem(
            title = stringResource(R.string.settings_device_details_type_title),
            trailingText = device.deviceType.toString(),
        )
        PelneTroListItem(
            title = stringResource(R.string.settings_device_details_serial_title),
            trailingText = device.serial
        )
        PelneTroListItem(
            title = stringResource(R.string.settings_device_details_version_title),
            trailingText = device.status.firmwareVersion
        )
        if (showSecurityArea) {
            PelneTroListItem(
                title = stringResource(R.string.settings_device_details_security_area_title),
                subTitle = securityAreas.find {
                    // Looks up the area by the first entry of deviceAreaId, so that collection
                    // must be non-empty (first() throws otherwise); if no area matches, the
                    // subtitle is empty.
                    it.areaId == device.deviceAreaId.first()
                }?.name ?: "",
                onClick = {
                    // Nothing to choose from with a single area
                    if (securityAreas.size <= 1)
                        return@PelneTroListItem
                    onSecurityAreaClick()
                }
            )
        }
        // ifBlank treats whitespace-only locations like empty ones and shows the none text.
        PelneTroListItem(
            title = stringResource(R.string.settings_device_details_location_title),
            subTitle = device.location.ifBlank { stringResource(R.string.settings_general_none) },
            onClick = onLocationClick
        )
        PelneTroVerticalSpacer28()
        // The label's resource id comes from the device status itself.
        PelneTroListItem(
            title = stringResource(R.string.settings_device_details_connection_title),
            trailingText = stringResource(id = device.status.connectionQualityStringResourceId)
        )
        PelneTroListItem(
            title = stringResource(R.string.settings_device_details_signal_strength_title),
            trailingText = stringResource(signal.first),
            trailingIcon = signal.second,
            trailingIconTint = MainTheme.colors.contentSecondary
        )
        PelneTroListItem(
            title = stringResource(R.string.settings_device_details_connection_speed_test),
            onClick = onConnectionClick
        )
        PelneTroCompactItem(
            title = stringResource(R.string.settings_motion_sensor_upgradeFirmware),
            icon = Icons.SQUARE_ARROW_UP.resId,
            onClick = onFirmwareClick,
        )
        PelneTroVerticalSpacer96()
    }
}

/**
 * The trailing status text appears only when isEnabled is true; otherwise the right side is blank,
 * but the row stays clickable.
 */
@Composable
private fun DeviceIntegrations(
    isEnabled: Boolean,
    onClick: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PelneTroSectionHeader(
            title = stringResource(R.string.settings_devise_integration_title),
            subTitle = stringResource(R.string.settings_device_integration_subtitle)
        )
        PelneTroListItem(
            title = stringResource(R.string.settings_device_integration_alexa_title),
            trailingText = if (isEnabled) stringResource(R.string.settings_camera_integration_enabled_status) else "",
            onClick = onClick
        )
    }
}

/**
 * Each row reports its own fixed SensorContactMode. The AWAY and HOME subtitles resolve the
 * device's full and part arm modes to string ids, while DISARM shows text from a plain on/off
 * flag.
 */
@Composable
private fun DeviceModes(
    device: PirAlarmDevice,
    onModeSelected: (SensorContactMode) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PelneTroSectionHeader(
            title = stringResource(R.string.smart_things_contact_sensor_mode_title),
            subTitle = stringResource(R.string.alarm_device_arm_modes_description)
        )
        PelneTroListItem(
            title = stringResource(R.string.device_arm_mode_away),
            subTitle = stringResource(id = device.fullArmMode.getArmModeAsStringResourceId()),
            onClick = { onModeSelected(SensorContactMode.AWAY) }
        )
        PelneTroListItem(
            title = stringResource(R.string.device_arm_mode_home),
            subTitle = stringResource(device.partArmMode.getArmModeAsStringResourceId()),
            onClick = { onModeSelected(SensorContactMode.HOME) }
        )
        PelneTroListItem(
            title = stringResource(R.string.device_arm_mode_disarm),
            subTitle = if (device.unsetArmMode) stringResource(R.string.device_arm_mode_enabled_in_mode) else stringResource(
                R.string.device_arm_mode_disabled_in_mode
            ),
            onClick = { onModeSelected(SensorContactMode.DISARM) }
        )
    }
}

// The sections of the motion sensor settings, in the form MotionSensorScaffoldContent calls them.
@Composable
internal fun PirAlarmDevice.deviceName(onClick: () -> Unit) = DeviceName(this, onClick)

/**
 * Each device wrapper forwards its receiver as the first argument of the matching private section.
 */
@Composable
internal fun PirAlarmDevice.deviceSettings(onChimeClick: () -> Unit, onSensitivityClick: () -> Unit) =
    DeviceSettings(this, onChimeClick, onSensitivityClick)

@Composable
internal fun PirAlarmDevice.deviceModes(onContactModeChanged: (SensorContactMode) -> Unit) =
    DeviceModes(this, onContactModeChanged)

/**
 * The view model is the receiver here and the device is an argument, the reverse of the device
 * wrappers.
 */
@Composable
internal fun AlarmDeviceSettingsViewModel.deviceNotifications(device: PirAlarmDevice, onDeviceUpdated: (PirAlarmDevice) -> Unit) =
    DeviceNotifications(this, device, onDeviceUpdated)

@Composable
internal fun utilities(onUtilitiesSelected: () -> Unit, onUtilitiesDetailSelected: () -> Unit) =
    DeviceUtilities(onUtilitiesSelected, onUtilitiesDetailSelected)

@Composable
internal fun deviceIntegrations(isEnabled: Boolean, onClick: () -> Unit) = DeviceIntegrations(isEnabled, onClick)

/**
 * Forwards positionally, so the names shift: onInformationClick becomes onSecurityAreaClick,
 * onFirmwareClick becomes onLocationClick, onWarrantyClick becomes onConnectionClick,
 * onRemoveClick becomes onFirmwareClick, batteryResources becomes the signal pair and
 * isMultipleAreasEnabled becomes showSecurityArea.
 */
@Composable
internal fun PirAlarmDevice.deviceInformation(
    securityAreas: List<SecurityArea>,
    onInformationClick: () -> Unit,
    onFirmwareClick: () -> Unit,
    onWarrantyClick: () -> Unit,
    onRemoveClick: () -> Unit,
    batteryResources: Pair<Int, Int>,
    isMultipleAreasEnabled: Boolean,
) = DeviceInformation(
    this, securityAreas, onInformationClick, onFirmwareClick, onWarrantyClick, onRemoveClick, batteryResources, isMultipleAreasEnabled
)
