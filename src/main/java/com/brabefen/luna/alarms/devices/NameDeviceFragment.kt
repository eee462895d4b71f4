/*
 * Shows the name entry of a device setup, prefilled from the setup data shared across the
 * activity, and sends the confirmed name on to the setup-device step.
 */
package com.brabefen.luna.alarms.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.NavAlarmDeviceSetupDirections
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.universal.setup.NameInputScreen
import dagger.hilt.android.AndroidEntryPoint

/** A new alarm device's setup: its name (the device's public name to start with), then its registration. */
@AndroidEntryPoint
class NameDeviceFragment : Fragment() {

    /**
     * Scoped to the activity, so it is the same instance the other setup pages use; a null
     * publicName leaves the field empty.
     */
    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                NameInputScreen(
                    title = stringResource(R.string.subtitle_name_device),
                    defaultName = setupDataViewModel.deviceResources.publicName.orEmpty(),
                    onTrailingClick = requireActivity()::finish,
                    onBackPressed = { findNavController().popBackStack() },
                    onPrimaryButtonClicked = ::onNamed,
                )
            }
        }

    private fun onNamed(name: String) {
        // The name goes on only as the global action's argument; nothing here stores it in the
        // shared setup data.
        findNavController().navigate(NavAlarmDeviceSetupDirections.actionGlobalSetupDeviceFragment(name))
    }
}
