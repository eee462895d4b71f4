/*
 * Hosts the siren settings composables in a ComposeView and wires their callbacks to the
 * activity-scoped view model. Content is drawn only while the current device is a Siren. Picking a
 * volume records it in updatedProperties and then calls updateAlarmDevice. The test row launches
 * the test activity, and the delete row navigates to the global disconnect action.
 */
package com.brabefen.luna.alarms.deviceSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.NavDeviceSettingsDirections
import com.brabefen.luna.alarms.model.Siren
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/** A siren's settings page (internal or external siren): a volume level picked is saved to the cloud. */
@AndroidEntryPoint
class SirenSettingsFragment : Fragment() {

    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // A current device that is not a Siren renders nothing: the content returns early
                // and draws again once currentDevice emits a Siren.
                val siren = viewModel.currentDevice.collectAsState().value as? Siren ?: return@setContent
                // The banner visibility states survive recomposition but start again as false when
                // the view is recreated.
                val positive = remember { mutableStateOf(false) }
                val negative = remember { mutableStateOf(false) }
                MainTheme {
                    // The volume is stored under its enum constant name before updateAlarmDevice
                    // is called, and the cast throws if the selected device is not a Siren. The
                    // empty callbacks leave those actions with no effect on this page.
                    SirenSettingsContent(
                        color = requireActivity().window.statusBarColor,
                        onBackClick = { findNavController().popBackStack() },
                        siren = siren,
                        onDismiss = {},
                        model = viewModel,
                        onDeviceSelected = { device ->
                            viewModel.updatedProperties.addProperty("volume", (device as Siren).volume.name)
                            viewModel.updateAlarmDevice(device)
                        },
                        onVolumeSelected = {},
                        onSirenTestClick = { viewModel.launchTestActivity(requireActivity()) },
                        onVolumeClick = {},
                        onSoundClick = {},
                        onDeleteClick = { findNavController().navigate(NavDeviceSettingsDirections.actionGlobalDeviceSettingsDisconnectDevice()) },
                        onSaveClick = {},
                        positiveState = positive,
                        negativeState = negative,
                    ).Content()
                }
            }
        }
}
