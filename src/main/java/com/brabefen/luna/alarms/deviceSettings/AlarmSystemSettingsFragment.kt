package com.brabefen.luna.alarms.deviceSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.commons.model.AAEDeviceType
import dagger.hilt.android.AndroidEntryPoint

/**
 * Screen for configuring overall alarm system settings
 *
 * Leads to the more detailed settings of each device
 *
 */
@AndroidEntryPoint
class AlarmSystemSettingsFragment : Hilt_AlarmSystemSettingsFragment() {

    /**
     * Scoped to the activity, so the detail screens share this view model and see the device
     * chosen here.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    /**
     * Assigned during composition, so reading it before the first composition throws
     * UninitializedPropertyAccessException.
     */
    lateinit var screenTitle: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val composeView = ComposeView(requireContext())
        composeView.setContent {
            val currentHub = viewModel.currentHub.collectAsState()
            val windowWhenComposable = requireActivity().window.statusBarColor
            val securityAreas = viewModel.securityAreas.collectAsState()
            val allAlarmDevices = viewModel.allAlarmDevices.collectAsState()

            // Set the title to hub name
            val title = currentHub.value.name.ifBlank { getString(R.string.alarm_hub) }
            screenTitle = title

            // Keyed on Unit, so this runs once when the content enters composition, with the hub
            // id known at that moment. Later hub changes do not fetch again.
            LaunchedEffect(Unit) {
                viewModel.getAlarmHubDetails(currentHub.value.alarmId)
            }

            // Filter out keyfobs
            val devicesFilteredForUnsupportedBridgeDevices =
                allAlarmDevices.value.filterNot {
                    // Keyfobs never appear in the list, so they cannot be opened from here.
                    it.deviceType == AAEDeviceType.KEYFOB
                }

            // Put the hub first, followed by the devices
            val allItemsOnTheMainScreen =
                devicesFilteredForUnsupportedBridgeDevices.toMutableList().apply {
                    // The hub always sits at index 0. With no devices, the list holds only the
                    // hub. The copy keeps the collected state list unmodified.
                    add(0, currentHub.value)
                }

            AlarmSystemSettingsScreen(
                screenTitle = screenTitle,
                devices = allItemsOnTheMainScreen,
                securityAreas = securityAreas.value,
                onAlarmDeviceClicked = ::onAlarmDeviceClicked,
                onCloseRequested = ::closeScreen,
                viewModel = viewModel,
                statusBarColor = windowWhenComposable
            )
        }
        return composeView
    }

    fun onAlarmDeviceClicked(device: AlarmDevice) {
        // The selection and the resource fetch happen before navigating, so the next screen reads
        // this device. Resources are fetched for every type, including those that reach the toast
        // branch.
        viewModel.updateCurrentDevice(device)
        viewModel.getDeviceResourcesBySerialNumber(device.serial)

        when (device.deviceType) {
            AAEDeviceType.ALARM_HUB -> {
                // The hub is loaded by alarm id alone. Other devices also need their own id.
                viewModel.getAlarmHubDetails(device.alarmId)
                findNavController().navigate(AlarmSystemSettingsFragmentDirections.actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsHubSettings())
            }
            AAEDeviceType.ALARM_KEYPAD -> {
                viewModel.getAlarmDeviceDetails(device.alarmId, device.id)
                findNavController().navigate(AlarmSystemSettingsFragmentDirections.actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsKeypadSettings())
            }
            AAEDeviceType.ALARM_PIR_INDOOR, AAEDeviceType.ALARM_PIR_OUTDOOR -> {
                viewModel.getAlarmDeviceDetails(device.alarmId, device.id)
                findNavController().navigate(AlarmSystemSettingsFragmentDirections.actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsMotionSensorSettings())
            }
            AAEDeviceType.BREAK_IN_SENSOR -> {
                viewModel.getAlarmDeviceDetails(device.alarmId, device.id)
                findNavController().navigate(AlarmSystemSettingsFragmentDirections.actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsBreakInSensorSettings())
            }
            AAEDeviceType.BUTTON -> {
                viewModel.getAlarmDeviceDetails(device.alarmId, device.id)
                findNavController().navigate(AlarmSystemSettingsFragmentDirections.actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsButtonSettings())
            }
            AAEDeviceType.INTERNAL_SIREN, AAEDeviceType.EXTERNAL_SIREN -> {
                viewModel.getAlarmDeviceDetails(device.alarmId, device.id)
                findNavController().navigate(
                    AlarmSystemSettingsFragmentDirections.actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsSirenSettings()
                )
            }
            AAEDeviceType.INDOOR_CONTACT, AAEDeviceType.OUTDOOR_CONTACT -> {
                viewModel.getAlarmDeviceDetails(device.alarmId, device.id)
                findNavController().navigate(AlarmSystemSettingsFragmentDirections.actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsDoorContactSettings())
            }
            AAEDeviceType.SMOKE_SENSOR -> {
                viewModel.getAlarmDeviceDetails(device.alarmId, device.id)
                findNavController().navigate(
                    AlarmSystemSettingsFragmentDirections.actionAlarmSystemSettingsToSmokeSensorSettings()
                )
            }
            else -> {
                // Unsupported types stay on this screen and only show the type name in a toast.
                Toast.makeText(requireContext(), getString(R.string.settings_for_device_type_not_implemented_message, device.deviceType.toString()), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Finish the activity to close the settings screen
     */
    private fun closeScreen() {
        // This ends the whole activity, not just this fragment, so every settings screen in it
        // closes.
        requireActivity().finish()
    }
}
