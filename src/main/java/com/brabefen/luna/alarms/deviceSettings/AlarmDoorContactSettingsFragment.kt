/*
 * Shows and edits the settings of one door-contact alarm sensor as a Compose screen hosted in a
 * Fragment. The fragment reads loading state, the current device, the current hub and security
 * areas from an activity-scoped view model, and passes them down with callbacks that mostly
 * navigate to other destinations. DoorContactSettingsScreen lays out private section composables
 * from top to bottom, and each section renders one group of rows. Each toggle follows the same
 * order: it first records the changed field under its property name in
 * viewModel.updatedProperties, then passes a modified copy of the contact up through
 * onContactChanged to updateAlarmDevice. The screen also listens to a save signal and an
 * integration flow, and uses the save signal to control back handling and the status bar color.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.SensorContactMode
import com.brabefen.luna.alarms.model.DoorContact
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.sharedUseCases.integrations.IntegrationActionType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationEventType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationsEventBus
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import kotlin.collections.emptyList
import kotlinx.coroutines.flow.map
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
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
 * The fragment builds its UI as a ComposeView instead of inflating a layout, and it hosts no state
 * of its own beyond the shared view model.
 */
@AndroidEntryPoint
class AlarmDoorContactSettingsFragment : Fragment() {

    /**
     * activityViewModels scopes the instance to the host activity, so every fragment of that
     * activity asking for this type gets the same object and the same current device.
     */
    val viewModel by activityViewModels<AlarmDeviceSettingsViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The result of the super call is discarded, and the ComposeView built below is the view
        // actually returned.
        super.onCreateView(inflater, container, savedInstanceState)

        // The status bar color is read once, before any composition, and is passed down as
        // statusBarColor so the screen can re-apply it after a save signal or a back press.
        val currentColor: Int = requireActivity().window.statusBarColor
        return ComposeView(requireContext()).apply {
            setContent {
                // Each collectAsState subscription triggers a recomposition of this content
                // whenever the view model or the event bus emits a new value.
                val isLoading by viewModel.loading.collectAsState()
                val securityAreasProcessingState by viewModel.securityAreasProcessingState.collectAsState()
                val currentDevice by viewModel.currentDevice.collectAsState()
                val connectedCameraDevices by IntegrationsEventBus.events.collectAsState()

                // Re-evaluated whenever the integration events change
                val isSensorActivatedEventCameraRecording by remember(connectedCameraDevices) {
                    // The flag is computed from the current device id when the remember key
                    // changes and is not written afterwards, so it only changes when the
                    // integration events change.
                    mutableStateOf(
                        IntegrationsEventBus.hasSensorActivatedAndCameraRecordingIntegration(
                            currentDevice.id
                        )
                    )
                }

                // This is mapped below into a Flow of Boolean that is true while an integration is
                // present and false while it is null.
                val disconnectedIntegration = IntegrationsEventBus.disconnectedIntegration
                val changeSavedSuccessfully = viewModel.changeSavedSuccessfully

                // The settings screen is still composed while loading, because the spinner is
                // drawn alongside it rather than in place of it.
                if (isLoading) {
                    ProgressSpinnerModalDefaultText()
                }

                // currentDevice is cast to DoorContact here and again in several lambdas, which
                // throws ClassCastException if the shared view model holds another device type.
                // Most callbacks are bound as references to the fragment's navigation methods.
                DoorContactSettingsScreen(
                    viewModel = viewModel,
                    contact = currentDevice as DoorContact,
                    isIntegrationEnabled = isSensorActivatedEventCameraRecording,
                    statusBarColor = currentColor,
                    flow = disconnectedIntegration.map { it != null },
                    onBackClick = this@AlarmDoorContactSettingsFragment::onNavigateBack,
                    onChimeClick = this@AlarmDoorContactSettingsFragment::onChangeChimeTone,
                    onModeSelected = this@AlarmDoorContactSettingsFragment::onChangeContactMode,
                    onFindMyDeviceClick = this@AlarmDoorContactSettingsFragment::onTestDeviceSignal,
                    onStatusClick = this@AlarmDoorContactSettingsFragment::onDisconnectDevice,
                    onNameEditClick = this@AlarmDoorContactSettingsFragment::navigateToEditDeviceName,
                    onAreaClick = this@AlarmDoorContactSettingsFragment::navigateToSecurityAreas,
                    onLocationClick = this@AlarmDoorContactSettingsFragment::navigateToEditDeviceLocation,
                    onIntegrationsClick = {
                        AlarmDeviceSettingsActivity.launchConnectToCameraActivity(
                            requireContext(),
                            isSensorActivatedEventCameraRecording,
                            IntegrationEventType.ALARM_SENSOR_ACTIVATED,
                            IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING,
                            viewModel.currentHub.value.id,
                            viewModel.currentHub.value.houseId,
                            viewModel.currentDevice.value.id
                        )
                    },
                    onContactChanged = { updatedDevice ->
                        viewModel.updateAlarmDevice(
                            updatedDevice
                        )
                    },
                    securityAreas = if (securityAreasProcessingState is ViewModelResult.Success) {
                        (securityAreasProcessingState as ViewModelResult.Success<List<SecurityArea>>).value
                    } else {
                        // When areas are still loading or have failed, an empty list is passed, so
                        // the attached-area row shows an empty name and ignores clicks, since the
                        // size check there fails.
                        emptyList()
                    },
                    onCameraSettingsClick = {
                        navigateToDeviceSettings((currentDevice as DoorContact).serial)
                    },
                    onIdentifyDeviceClick = {
                        AlarmCmsLauncher.launchCmsContent(
                            requireContext(),
                            (currentDevice as DoorContact).serial,
                            CmsType.TROUBLESHOOT
                        )
                    },
                    sharedFlow = changeSavedSuccessfully
                )
            }
        }
    }

    /**
     * Popping the back stack returns to whichever destination opened this screen.
     */
    fun onNavigateBack() {
        findNavController().popBackStack()
    }

    /**
     * The Directions classes are Safe Args generated, so each action must exist on this fragment
     * in the navigation graph.
     */
    fun onChangeChimeTone() {
        val direction =
            AlarmDoorContactSettingsFragmentDirections.actionAlarmDeviceSettingsDoorContactSettingsToDeviceSettingsChangeChimeTones()
        findNavController().navigate(direction)
    }

    /**
     * The chosen mode travels as a navigation argument, which tells the mode screen whether it is
     * editing Away, Home or Disarm.
     */
    fun onChangeContactMode(sensorContactMode: SensorContactMode) {
        val direction =
            AlarmDoorContactSettingsFragmentDirections.actionAlarmDeviceSettingsDoorContactSettingsToAlarmDoorContactModeFragment(
                sensorContactMode
            )
        findNavController().navigate(direction)
    }

    /**
     * The global actions used here and below carry no arguments, so the destinations can only
     * learn which device to act on from shared state.
     */
    fun onDisconnectDevice() {
        val direction =
            AlarmDoorContactSettingsFragmentDirections.actionGlobalDeviceSettingsDisconnectDevice()
        findNavController().navigate(direction)
    }

    fun onTestDeviceSignal() {
        // requireActivity throws if the fragment is detached, so this may only run while the
        // screen is shown.
        viewModel.launchTestActivity(this.requireActivity())
    }

    fun navigateToEditDeviceName() {
        val direction =
            AlarmDoorContactSettingsFragmentDirections.actionGlobalDeviceSettingsEditDeviceName()
        findNavController().navigate(direction)
    }

    fun navigateToSecurityAreas() {
        val direction =
            AlarmDoorContactSettingsFragmentDirections.actionGlobalDeviceSettingsMoveDeviceToAnotherSecurityArea()
        findNavController().navigate(direction)
    }

    fun navigateToEditDeviceLocation() {
        val direction =
            AlarmDoorContactSettingsFragmentDirections.actionGlobalDeviceSettingsEditDeviceLocation()
        findNavController().navigate(direction)
    }

    /**
     * A null serial is stored as a null string, and the key must match the argument name that the
     * destination reads.
     */
    fun navigateToDeviceSettings(deviceSerialNumber: String?) {
        val bundle =
            Bundle().apply {
                putString("deviceSerialNumber", deviceSerialNumber)
            }
        // This call uses a raw action id with a Bundle instead of a generated Directions object.
        findNavController().navigate(
            R.id.action_alarmDoorContactSettingsFragment_to_alarmDeviceSettingsFragment,
            bundle)
    }

}

/**
 * Assembles the full settings column for one contact and connects two flows to back handling and
 * the status bar. It holds no device state itself: each row reads from contact and reports changes
 * through the callbacks.
 */
@Composable
fun DoorContactSettingsScreen(
    viewModel: AlarmDeviceSettingsViewModel,
    contact: DoorContact,
    isIntegrationEnabled: Boolean,
    statusBarColor: Int,
    flow: Flow<Boolean>,
    onBackClick: () -> Unit,
    onNameEditClick: () -> Unit,
    onModeSelected: (SensorContactMode) -> Unit,
    onIntegrationsClick: () -> Unit,
    onChimeClick: () -> Unit,
    onAreaClick: () -> Unit,
    onLocationClick: () -> Unit,
    onCameraSettingsClick: () -> Unit,
    onStatusClick: () -> Unit,
    onContactChanged: (DoorContact) -> Unit,
    securityAreas: List<SecurityArea>,
    onFindMyDeviceClick: () -> Unit,
    onIdentifyDeviceClick: () -> Unit,
    sharedFlow: SharedFlow<Boolean>
) {
    // The flag starts false, so the system back behaves normally until the save signal emits true.
    var backHandlerEnabled by remember { mutableStateOf(false) }

    val systemUiController = rememberSystemUiController()

    val scope = rememberCoroutineScope()

    var flowState by remember { mutableStateOf(false) }

    // The LaunchedEffect keyed on Unit starts once when the screen enters composition and keeps
    // the flows it first received. Because collecting never completes, each flow gets its own
    // child coroutine so both run at the same time.
    LaunchedEffect(Unit) {
        launch {
            sharedFlow.collect { enabled ->
                backHandlerEnabled = enabled
                // Every emission re-applies the color captured before composition, whether the
                // value is true or false.
                systemUiController.setStatusBarColor(Color(statusBarColor))
            }
        }
        launch {
            flow.collect { flowState = it }
        }
    }

    // Back presses are intercepted only while the flag from the shared flow is set
    BackHandler(backHandlerEnabled) {
        // The first intercepted back press only restores the color and clears the flag, and the
        // next back press falls through to normal back handling.
        scope.launch {
            systemUiController.setStatusBarColor(Color(statusBarColor))
            backHandlerEnabled = false
        }
    }

    // A remember call with no keys computes this once for the lifetime of the composition, so a
    // later change of the hub's house does not update it.
    val hasCameraInHouse by remember {
        mutableStateOf(Utils.hasCameraInHouse(viewModel.currentHub.value.houseId))
    }
    // This read follows the lifecycle, so hub changes recompose the screen only while it is at
    // least started.
    val isMultipleAreasEnabled = viewModel.currentHub.collectAsStateWithLifecycle().value.isMultipleAreasEnabled

    // The sections appear in the order they are called: name, device settings, modes,
    // notifications, integrations, utilities, then information.
    MainTheme {
        Surface {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                DeviceName(
                    contact = contact,
                    onEditClick = onNameEditClick
                )

                DeviceSettings(
                    model = viewModel,
                    contact = contact,
                    onClick = onChimeClick,
                    onFinalExitChanged = onContactChanged
                )

                DeviceModes(
                    contact = contact,
                    onModeSelected = onModeSelected
                )

                DeviceNotifications(
                    viewModel,
                    contact,
                    onContactChanged
                )

                DeviceIntegrations(
                    isEnabled = isIntegrationEnabled,
                    onClick = onIntegrationsClick
                )

                DeviceUtilities(
                    onFindMyDeviceClick,
                    onIdentifyDeviceClick
                )

                // The camera-settings row always exists, but its click does nothing unless the
                // house had a camera when the screen was first composed.
                DeviceInformation(
                    contact = contact,
                    securityAreas = securityAreas,
                    onAreaClick = onAreaClick,
                    onLocationClick = onLocationClick,
                    onCameraSettingsClick = { if (hasCameraInHouse) onCameraSettingsClick() },
                    onStatusClick = onStatusClick,
                    batteryLevel = contact.status.batteryLevelResources,
                    isMultipleAreasEnabled = isMultipleAreasEnabled
                )
            }
        }
    }
}

/**
 * Renders read-only identity rows, the editable area and location rows, then diagnostics, camera
 * settings and status, ending with a bottom spacer.
 */
@Composable
private fun DeviceInformation(
    contact: DoorContact,
    securityAreas: List<SecurityArea>,
    onAreaClick: () -> Unit,
    onLocationClick: () -> Unit,
    onCameraSettingsClick: () -> Unit,
    onStatusClick: () -> Unit,
    batteryLevel: Pair<Int, Int>,
    isMultipleAreasEnabled: Boolean
) {
    Column {
        // device info
        PelneTroSectionHeader(
            title = stringResource(id = R.string.sensor_section_information_title)
        )
        PelneTroListItem(
            text = stringResource(id = R.string.sensor_information_model),
            trailingText = contact.deviceType.toString()
        )
        PelneTroListItem(
            text = stringResource(id = R.string.sensor_information_serial),
            trailingText = contact.serial
        )
        PelneTroListItem(
            text = stringResource(id = R.string.sensor_information_firmware_version),
            trailingText = contact.status.firmwareVersion
        )

        // The attached-area row appears only when the current hub has multiple areas enabled.
        if (isMultipleAreasEnabled) {
            PelneTroListItem(
                text = stringResource(id = R.string.sensor_information_attached_area),
                secondaryText = securityAreas.find {
                    // Only the first entry of deviceAreaId is matched. For example, with areas [id
                    // 1 "Main", id 2 "Garage"] and a first entry of 2, the row shows "Garage".
                    // When nothing matches, orEmpty yields an empty string.
                    it.areaId == contact.deviceAreaId.first()
                }?.name.orEmpty(),
                onClick = {
                    if (securityAreas.size > 1) {
                        // Navigation to move the device happens only when at least two areas
                        // exist, because with one area there is no other to choose.
                        onAreaClick.invoke()
                    }
                }
            )
        }

        PelneTroListItem(
            text = stringResource(id = R.string.sensor_information_location),
            secondaryText = if (contact.location.isBlank()) {
                // A location that is empty or only whitespace shows the placeholder string
                // instead.
                stringResource(id = R.string.device_no_location)
            } else {
                contact.location
            },
            onClick = onLocationClick
        )

        PelneTroVerticalSpacer28()

        // diagnostics
        PelneTroListItem(
            text = stringResource(id = R.string.sensor_information_connection_quality),
            trailingText = stringResource(id = contact.status.connectionQualityStringResourceId)
        )

        // The pair holds a string resource id for the label first and a resource for the trailing
        // icon second.
        PelneTroListItem(
            text = stringResource(id = R.string.sensor_information_battery_level),
            secondaryText = stringResource(id = batteryLevel.first),
            trailingIcon = batteryLevel.second
        )

        PelneTroListItem(
            text = stringResource(id = R.string.camera_setting_section_header),
            onClick = onCameraSettingsClick
        )

        PelneTroCompactItem(
            text = stringResource(id = R.string.status),
            icon = Icons.SQUARE_ARROW_UP.resId,
            onClick = onStatusClick
        )

        PelneTroVerticalSpacer96()
    }
}

/**
 * The Away and Home rows show the stored arm mode for each mode. The Disarm row maps a Boolean to
 * one of two labels, and every row passes its fixed mode to onModeSelected.
 */
@Composable
private fun DeviceModes(contact: DoorContact, onModeSelected: (SensorContactMode) -> Unit) {
    Column {
        PelneTroSectionHeader(
            title = stringResource(id = R.string.alarm_modes_title),
            description = stringResource(id = R.string.alarm_modes_description)
        )

        // 'Away' mode
        PelneTroListItem(
            text = stringResource(id = R.string.alarm_home_mode_away),
            secondaryText = stringResource(id = getArmModeAsStringResourceId(contact.fullArmMode)),
            onClick = { onModeSelected(SensorContactMode.AWAY) }
        )

        // 'Home' mode
        PelneTroListItem(
            text = stringResource(id = R.string.alarm_home_mode_home),
            secondaryText = stringResource(id = getArmModeAsStringResourceId(contact.partArmMode)),
            onClick = { onModeSelected(SensorContactMode.HOME) }
        )

        // 'Disarm' mode
        PelneTroListItem(
            text = stringResource(id = R.string.alarm_disarm_mode_title),
            secondaryText = if (contact.unsetArmMode) {
                stringResource(id = R.string.keyfob_disarm_also_disarm)
            } else {
                stringResource(id = R.string.keyfob_disarm_notdisarm)
            },
            onClick = { onModeSelected(SensorContactMode.DISARM) }
        )
    }
}

@Composable
private fun DeviceIntegrations(
    isEnabled: Boolean,
    onClick: () -> Unit
) {
    Column {
        PelneTroSectionHeader(
            title = stringResource(id = R.string.integration_devices_title),
            description = stringResource(id = R.string.alarm_integrations_desc)
        )

        // The trailing text reads "on" only when a sensor-to-camera recording integration exists
        // and is otherwise blank.
        PelneTroListItem(
            text = stringResource(id = R.string.amod_config_integrations_change_desc),
            trailingText = if (isEnabled) stringResource(id = R.string.on) else "",
            onClick = onClick
        )
    }
}

/**
 * Shows the entry chime and the final-exit switch. The chime row only navigates, while the switch
 * updates the contact directly.
 */
@Composable
private fun DeviceSettings(
    model: AlarmDeviceSettingsViewModel,
    contact: DoorContact,
    onClick: () -> Unit,
    onFinalExitChanged: (DoorContact) -> Unit
) {
    Column {
        PelneTroSectionHeader(title = stringResource(id = R.string.settings_section_device_title))

        PelneTroListItem(
            text = stringResource(id = R.string.door_entry_chime_title),
            secondaryText = if (contact.chime == 0) {
                stringResource(id = R.string.off)
            } else {
                stringResource(id = R.string.sound_with_id, contact.chime)
            },
            onClick = onClick
        )

        PelneTroSwitchItem(
            title = stringResource(id = R.string.door_exit_chime_title),
            description = stringResource(id = R.string.door_exit_chime_description),
            checked = contact.finalExitEnabled,
            onCheckedChange = { checked ->
                model.updatedProperties.addProperty("finalExitEnabled", checked)
                onFinalExitChanged.invoke(contact.copy(finalExitEnabled = checked))
            }
        )
    }
}

@Composable
private fun DeviceUtilities(
    findMyDeviceOnClick: () -> Unit,
    identifyDeviceOnClick: () -> Unit,
) {
    Column {
        PelneTroSectionHeader(title = stringResource(id = R.string.sensor_settings_section_utilities))

        PelneTroListItem(
            text = stringResource(id = R.string.sensor_configuration_find_my_device),
            onClick = findMyDeviceOnClick
        )

        PelneTroListItem(
            text = stringResource(id = R.string.sensor_configuration_identify_device),
            onClick = identifyDeviceOnClick
        )
    }
}

/**
 * Both switches follow the same pattern: record the changed property, then report a copy of the
 * contact with only that field changed.
 */
@Composable
private fun DeviceNotifications(
    viewModel: AlarmDeviceSettingsViewModel,
    contact: DoorContact,
    onSettingChanged: (DoorContact) -> Unit,
) {
    Column {
        PelneTroSectionHeader(title = stringResource(id = R.string.notification_title))

        PelneTroSwitchItem(
            title = stringResource(id = R.string.manage_devices_notification_tamper_title),
            description = stringResource(id = R.string.manage_devices_notification_tamper_description),
            onCheckedChange = { checked ->
                viewModel.updatedProperties.addProperty("tamperEnabled", checked)
                onSettingChanged.invoke(contact.copy(tamperEnabled = checked))
            },
            checked = contact.tamperEnabled
        )

        PelneTroSwitchItem(
            title = stringResource(id = R.string.manage_devices_notification_rf_title),
            description = stringResource(id = R.string.manage_devices_notification_rf_description),
            onCheckedChange = { checked ->
                viewModel.updatedProperties.addProperty("rfSupervisionEnabled", checked)
                onSettingChanged.invoke(contact.copy(rfSupervisionEnabled = checked))
            },
            checked = contact.rfSupervisionEnabled
        )
    }
}

/**
 * Displays the current name as the hint of an empty field. The change handler ignores input, so
 * the name can only be changed from the screen opened by the pencil icon.
 */
@Composable
private fun DeviceName(
    contact: DoorContact,
    onEditClick: () -> Unit
) {
    Column {
        // name
        PelneTroSectionHeader(title = stringResource(id = R.string.device_name_title))
        PelneTroInputField(
            modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
            hint = contact.name,
            // the name is not edited inline
            value = "",
            onValueChange = {},
            trailingIcon = Icons.PENCIL,
            onTrailingIconClick = onEditClick
        )
    }
}
