/*
 * Shows the first intro step of the alarm device setup and picks the next step from the device
 * type. When the view is created, the fragment takes the current device and its display resources
 * from the activity-scoped setup view model. It then hosts a Compose intro screen showing the
 * product image, the public name, a serial-based description and the serial. The primary button
 * sends an alarm hub to its positioning step and any other type to the hub-installed check.
 * Dismissing clears the back stack and opens the keychain activity.
 */
package com.brabefen.luna.alarms.devices

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.common.DeviceIntroScreen
import com.brabefen.luna.alarms.common.getDeviceIntroText
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.utils.LunaIntents
import dagger.hilt.android.AndroidEntryPoint

/**
 * First Intro screen of the Device to be installed. Can be re-used for different devices.
 */
@AndroidEntryPoint
class DeviceIntroFragment: Fragment() {

    /**
     * Assigned in onCreateView before any content is set, so the button callbacks that read it
     * always see a value.
     */
    private lateinit var mSetupAlarmData: AlarmDevice
    private val viewModel: AlarmDeviceSetupDataViewModel by activityViewModels()

    private fun navigateToNextStep() {
        val alarmDeviceType = mSetupAlarmData.deviceType
        // Only ALARM_HUB goes to positioning; every other device type, whatever its value, takes
        // the hub-installed-check route.
        if (alarmDeviceType == AAEDeviceType.ALARM_HUB) {
            findNavController().navigate(DeviceIntroFragmentDirections.actionDeviceIntroToPositionAlarmHub())
        } else {
            findNavController().navigate(DeviceIntroFragmentDirections.actionDeviceIntroToAlarmHubInstalledCheck())
        }
    }

    private fun openKeychain() {
        // Leaves the setup flow entirely rather than popping one step, since the stack is cleared
        // first.
        LunaIntents.clearStackAndStartKeychainActivity(requireActivity())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Read once per view creation; if the view model later replaces this value, this fragment
        // keeps the one it read until its view is recreated.
        mSetupAlarmData = viewModel.alarmSetupData
        val deviceResources = viewModel.deviceResources

        return ComposeView(requireContext()).apply {
            setContent {
                // A null image URL or public name falls back to an empty string; the same serial
                // feeds both the description text and the serial shown.
                DeviceIntroScreen(productImageUrl = deviceResources.mainImageUrls?.productImage ?: "",
                    title = stringResource(id = R.string.alarm_setup_intro_title),
                    deviceType = deviceResources.publicName ?: "",
                    deviceIntroDescription = getDeviceIntroText(mSetupAlarmData.serial),
                    onPrimaryButtonClicked = ::navigateToNextStep,
                    onDismissSetup = ::openKeychain,
                    serialNumber = mSetupAlarmData.serial,
                )
            }
        }
    }
}
