package com.brabefen.luna.alarms.deviceSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.alarms.model.AlarmHub
import com.google.gson.JsonArray
import dagger.hilt.android.AndroidEntryPoint

/**
 * The "move to another area" page of a device's settings: the alarm's areas, the device's own one picked; a confirmed
 * other area is saved to the cloud as the device's area.
 */
@AndroidEntryPoint
class ChangeSecurityAreaSettingsFragment : Fragment() {

    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                val device = viewModel.currentDevice.collectAsState().value
                val hub = viewModel.currentHub.collectAsState().value
                val areas = viewModel.securityAreas.collectAsState().value
                // The screen picks among the areas of the hub it is given: here the device's own areas.
                if (areas.any { it.areaId == device.areaIds?.firstOrNull() }) {
                    ChangeSecurityAreaSettingsScreen(
                        alarmHub = hub.copy(areas = device.areaIds.orEmpty()),
                        securityAreasResponse = areas,
                        onHubChange = { changed ->
                            viewModel.updatedProperties.add(if (device is AlarmHub) "areas" else "areaIDs",
                                JsonArray().apply { changed.areas.forEach { add(it) } })
                            viewModel.updateAlarmDevice(device)
                            findNavController().popBackStack()
                        },
                        onBack = { findNavController().popBackStack() },
                    )
                }
            }
        }
}
