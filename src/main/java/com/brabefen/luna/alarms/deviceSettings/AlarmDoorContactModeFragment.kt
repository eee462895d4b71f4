/*
 * Shows and changes how the current sensor behaves in one arm mode, using a Compose screen inside
 * a fragment. The mode is read once from the fragment arguments, and the status bar color is read
 * once when the view is created. Both are then handed to the screen along with the shared settings
 * view model. The screen reads the device from the view model's current-device flow and sends each
 * change back through updateAlarmDevice. Back navigation pops this fragment off the navigation
 * stack.
 */
package com.brabefen.luna.alarms.deviceSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.alarms.SensorContactMode
import dagger.hilt.android.AndroidEntryPoint

/**
 * What the current sensor (door contact, motion or break-in sensor) does in one arm mode, the argument
 * "contactMode" of the directions to it; a choice is saved to the cloud at once.
 */
@AndroidEntryPoint
class AlarmDoorContactModeFragment : Fragment() {

    /**
     * Scoped to the activity, so this fragment works on the same view model instance, and the same
     * current device, as the other settings screens of that activity.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        @Suppress("DEPRECATION")
        val contactMode = requireArguments().getSerializable(CONTACT_MODE_ARG) as SensorContactMode
        // Read once, so the screen keeps the color the status bar had when this view was made, not
        // any color it is given later.
        val bannerColor = requireActivity().window.statusBarColor
        return ComposeView(requireContext()).apply {
            setContent {
                // Each new value from the flow recomposes the screen with the latest device.
                val device by viewModel.currentDevice.collectAsState()
                DoorContactModeScreen(
                    deviceSettingsViewModel = viewModel,
                    device = device,
                    sensorContactMode = contactMode,
                    onNavigateBack = { findNavController().popBackStack() },
                    onModeChanged = viewModel::updateAlarmDevice,
                    viewModel = viewModel,
                    bannerColor = bannerColor,
                )
            }
        }
    }

    private companion object {
        /**
         * This key has to match the argument name the navigation graph passes in, or the read
         * above throws.
         */
        const val CONTACT_MODE_ARG = "contactMode"
    }
}
