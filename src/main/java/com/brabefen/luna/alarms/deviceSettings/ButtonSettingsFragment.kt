/*
 * Shows a button device's settings in a Compose view and writes a changed use back through the
 * shared settings view model. The view collects the model's current device and draws nothing
 * unless it is a Button. Each new device value redraws the rows. Picking a use records
 * panicAlarmEnabled in the model's updatedProperties and then passes a copy of the button to
 * updateAlarmDevice. The top bar pops the back stack.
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
import com.brabefen.luna.NavDeviceSettingsDirections
import com.brabefen.luna.R
import com.brabefen.luna.alarms.devices.ButtonConfigType
import com.brabefen.luna.alarms.model.Button
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * A button's settings page: its name, location, serial and firmware, and its use (a panic button raises the panic
 * alarm, a doorbell button does not); a use picked is saved to the cloud.
 */
@AndroidEntryPoint
class ButtonSettingsFragment : Fragment() {

    /**
     * Scoped to the activity, so this fragment shares the current device and updatedProperties
     * with the other settings screens in the same activity.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // collectAsState recomposes this content on each new device. For a device of any
                // other type, the as? cast yields null and the early return leaves the screen
                // empty.
                val button = viewModel.currentDevice.collectAsState().value as? Button ?: return@setContent
                MainTheme {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        Scaffold(
                            topBar = { PelneTroTopBar(button.name, Icons.ARROW_LEFT.resId, onNavClick = { findNavController().popBackStack() }) }
                        ) { padding ->
                            Column(modifier = Modifier.padding(padding).fillMaxWidth()) {
                                // Location is edited through a global navigation action. Serial
                                // and firmware below are display-only trailing texts.
                                PelneTroListItem(
                                    text = stringResource(R.string.sensor_information_location),
                                    secondaryText = button.location,
                                    onClick = { findNavController().navigate(NavDeviceSettingsDirections.actionGlobalDeviceSettingsEditDeviceLocation()) },
                                )
                                PelneTroListItem(text = stringResource(R.string.sensor_information_serial), trailingText = button.serial)
                                PelneTroListItem(
                                    text = stringResource(R.string.sensor_information_firmware_version),
                                    trailingText = button.status.firmwareVersion
                                )
                                // Each config type maps to a boolean: PANIC_BUTTON gives true and
                                // every other type gives false. With panicAlarmEnabled true, only
                                // the PANIC_BUTTON row is selected. With false, every row whose
                                // type is not PANIC_BUTTON is selected.
                                ButtonConfigType.entries.forEach { type ->
                                    val panic = type == ButtonConfigType.PANIC_BUTTON
                                    // The property is recorded before updateAlarmDevice receives
                                    // the copy, so updatedProperties already holds the change when
                                    // the update runs.
                                    PelneTroRadioItem(
                                        title = stringResource(type.typeTitle),
                                        description = stringResource(type.typeDescription),
                                        selected = button.panicAlarmEnabled == panic,
                                        onClick = {
                                            viewModel.updatedProperties.addProperty("panicAlarmEnabled", panic)
                                            viewModel.updateAlarmDevice(button.copy(panicAlarmEnabled = panic))
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
}
