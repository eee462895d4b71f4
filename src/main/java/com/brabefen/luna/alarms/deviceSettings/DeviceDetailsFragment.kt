/*
 * Shows one alarm device's details for the serial number passed in the fragment arguments. When
 * the view is created, it asks the shared view model for the device resources of that serial. The
 * Compose content then reads three view model flows: the current device, all alarm devices and the
 * device resources. It picks the device by serial from those flows and shows the resources' public
 * name when there is one, the argument serial and the picked device's firmware version.
 */
package com.brabefen.luna.alarms.deviceSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * A device's details by its serial number (argument deviceSerialNumber): the hub's device of that serial, its
 * product name from the device resources of that serial, its serial and firmware version.
 */
@AndroidEntryPoint
class DeviceDetailsFragment : Fragment() {

    /**
     * Scoped to the activity, so this fragment shares the same view model instance and its state
     * with the other settings fragments of that activity.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws when the fragment has no arguments bundle; a bundle without the
        // key yields an empty serial.
        val serial = requireArguments().getString("deviceSerialNumber").orEmpty()
        // Requested once per view creation, outside setContent, so recompositions do not repeat
        // the request.
        viewModel.getDeviceResourcesBySerialNumber(serial)
        return ComposeView(requireContext()).apply {
            setContent {
                val current = viewModel.currentDevice.collectAsState().value
                // The current device is first in the list, so it wins when its serial matches.
                // Otherwise the first matching device from allAlarmDevices is used, and with no
                // match the current device is shown anyway. For example, with current serial A and
                // list [B, C], serial C picks C and serial D falls back to A.
                val device = (listOf(current) + viewModel.allAlarmDevices.collectAsState().value)
                    .firstOrNull { it.serial == serial } ?: current
                val resources = viewModel.deviceResources.collectAsState().value
                MainTheme {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        Scaffold(
                            topBar = { PelneTroTopBar(device.name, Icons.ARROW_LEFT.resId, onNavClick = { findNavController().popBackStack() }) }
                        ) { padding ->
                            Column(modifier = Modifier.padding(padding).fillMaxWidth()) {
                                // The product name row appears only while publicName is non-null.
                                resources.publicName?.let { PelneTroListItem(text = it) }
                                PelneTroListItem(text = stringResource(R.string.sensor_information_serial), trailingText = serial)
                                PelneTroListItem(
                                    text = stringResource(R.string.sensor_information_firmware_version),
                                    trailingText = device.deviceStatus.firmwareVersion
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
