package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsViewModel
import com.brabefen.luna.alarms.device_test.AlarmDeviceTestActivity
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel
import com.brabefen.luna.commons.model.AAEDeviceType
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class KeyFobDetailsFragment : Hilt_KeyFobDetailsFragment() {

    /**
     * Both ViewModels are scoped to the host activity, so their state is shared with other
     * fragments of that activity and outlives this fragment's view.
     */
    private val settingsViewModel: AlarmDeviceSettingsViewModel by activityViewModels()
    private val digitalPersonalCodeViewModel: DigitalPersonalCodeViewModel by activityViewModels()


    private fun openHowToUse() {
        AlarmCmsLauncher.launchCmsContent(
            requireContext(),
            settingsViewModel.currentDevice.value.serial,
            CmsType.HOW_TO_USE
        )
    }


    private fun resetAndFinish() {
        // Clears the credential update state, then closes the whole host activity, not just this
        // screen.
        digitalPersonalCodeViewModel.resetUpdateCredentialsState()
        requireActivity().finish()
    }

    /**
     * Hub, device id and image are read when the test starts, not when the screen was composed; a
     * missing product image is passed as an empty string.
     */
    fun startDeviceTest() = with(settingsViewModel) {
        startActivity(
            AlarmDeviceTestActivity.createIntent(
                requireContext(),
                currentHub.value,
                currentDevice.value.id,
                AAEDeviceType.KEYFOB,
                deviceResources.value.mainImageUrls?.productImage ?: "",
                false
            )
        )
    }

    fun navigateToSecurityAreaAccess() {
        val action =
            KeyFobDetailsFragmentDirections.actionKeyFobDetailsFragmentToSecurityAreaAccessManagement()
        findNavController().navigate(action)
    }

    fun navigateToUnregisterKeyFob() {
        val action =
            KeyFobDetailsFragmentDirections.actionKeyFobDetailsFragmentToUnregisterKeyFobFragment()
        findNavController().navigate(action)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view from super is discarded; the ComposeView is this fragment's entire view.
        super.onCreateView(inflater, container, savedInstanceState)

        val composeView = ComposeView(requireContext()).apply {
            setContent {

                val color =
                    requireActivity().window.statusBarColor

                // Each new device value emitted by the ViewModel recomposes the screen.
                val keyFob by
                    settingsViewModel.currentDevice.collectAsState()

                val processingState by settingsViewModel.currentDeviceProcessingState.collectAsState()

                // If the credentials or their areaArm are null, an empty list is passed.
                val areaArm = digitalPersonalCodeViewModel.userCredentials?.areaArm ?: listOf()

                // Runs once when the screen is first composed
                LaunchedEffect(Unit) {
                    // The key is Unit, so this logs only the first composition's values, never
                    // later changes.
                    LOG.debug("Key fob {} processing state {}", keyFob.serial, processingState)
                }

                KeyFobDetailsScreen(
                    settingsViewModel = settingsViewModel,
                    digitalPersonalCodeViewModel = digitalPersonalCodeViewModel,
                    areaArm = areaArm,
                    statusBarColor = color,
                    onHowToUseCallBack = ::openHowToUse,
                    onAddDigitalCodeCallback = ::resetAndFinish,
                    onGivePrivateDigitalCodeCallback = ::navigateToSecurityAreaAccess,
                    onUnregisterCallback = ::navigateToUnregisterKeyFob,
                    onSiirenTestCallback = ::startDeviceTest,
                    keyFob = keyFob
                )
            }
        }
        return composeView

    }


    companion object {
        val LOG: Logger = LoggerFactory.getLogger(javaClass)
    }

}
