/*
 * Shows a Compose screen where the user picks how an alarm hub reaches the internet, and sends the
 * choice either to the Ethernet cable screen or to a Wi-Fi setup activity. When first composed, it
 * asks the device-settings view model for hub details and renders that result. The activity-scoped
 * setup-data view model supplies the alarm id, the hub data, the product image and the deleting
 * and finishing flags. Wi-Fi setup launches only while the device's Wi-Fi is on; otherwise a
 * prompt dialog is shown instead.
 */
package com.brabefen.luna.alarms.hub_setup.internet_connection

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmWifiSetupActivity
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsViewModel
import com.brabefen.luna.alarms.devices.AlarmDeviceSetupDataViewModel
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class SelectInternetConnectionTypeFragment : Fragment() {
    /**
     * Both view models are scoped to the activity, so state written by other fragments of the same
     * setup flow is visible here.
     */
    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()
    private val deviceSettingsViewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    /**
     * Registered in a property initializer because the Activity Result API requires registration
     * before the fragment is started. The when has no else branch, so any other result code, such
     * as a cancel, leaves this screen unchanged.
     */
    private val wifiSetupLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            // 100: Wi-Fi setup finished, 200: go back to the Wi-Fi connection screen
            when (result.resultCode) {
                AlarmWifiSetupActivity.RESULT_SETUP_LEFT -> {
                    // Asks the view model to tear the setup down rather than only closing the
                    // activity.
                    onDismissSetup(isCleanUpRequired = true)
                }

                AlarmWifiSetupActivity.RESULT_SENT -> {
                    // The false flag is passed through to the Wi-Fi connection screen as given.
                    findNavController()
                        .navigate(
                            SelectInternetConnectionTypeFragmentDirections.actionSelectInternetConnectionTypeToConnectToWiFi(
                                false
                            )
                        )
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The inflated view from super is ignored; a ComposeView is returned instead.
        super.onCreateView(inflater, container, savedInstanceState)

        return ComposeView(requireContext()).apply {
            setContent {
                // Starting from Processing makes the content show its loading state until the
                // first real emission arrives.
                val currentDeviceState by deviceSettingsViewModel.currentDeviceProcessingState.collectAsState(
                    initial = ViewModelResult.Processing.forEvent()
                )

                // Starts at false so the effect below does nothing until the view model emits
                // true.
                val finishActivity by setupDataViewModel.finishActivity.collectAsState(initial = false)

                // remember keeps the flag across recompositions only, so the dialog does not
                // survive a configuration change.
                val showWifiPrompt = remember { mutableStateOf(false) }
                val isDeletingDevice by setupDataViewModel.deletingAlarmDevice.collectAsState()
                if (isDeletingDevice) {
                    ProgressSpinnerModalDefaultText()
                }
                // Read on every recomposition, but isWifiEnabled is only checked when a connection
                // type is tapped, so it reflects the current radio state.
                val wifiManager = LocalContext.current.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // Keyed on the flag, so this runs once each time the flag changes, not on every
                // recomposition.
                LaunchedEffect(finishActivity) {
                    if (finishActivity == true) {
                        LunaIntents.clearStackAndStartKeychainActivity(requireActivity())
                    }
                }

                // With the Unit key this runs once each time the content enters composition, so
                // hub details are fetched again whenever the view is recreated.
                LaunchedEffect(Unit) {
                    onTryAgainClicked()
                }

                if (showWifiPrompt.value) {
                    PelneTroAlertDialog(
                        title = stringResource(R.string.wifi_prompt_dialog_title),
                        message = stringResource(R.string.wifi_prompt_dialog_message),
                        leftButtonText = stringResource(R.string.ok_action),
                        onDismiss = { showWifiPrompt.value = false }
                    )
                }

                SelectInternetConnectionTypeContent(
                    mainDeviceViewResult = currentDeviceState,
                    onRefreshHubDetails = ::onTryAgainClicked,
                    onDismiss = ::onDismissSetup,
                    onNavigateToSuccessScreen = ::onAlarmHubConnected,
                    onConnectionTypeSelect = {
                        if (it == InternetConnectionType.Wifi && !wifiManager.isWifiEnabled) {
                            // Wi-Fi is not launched here; the user must enable it and tap again.
                            // Ethernet always goes straight through.
                            showWifiPrompt.value = true
                        } else {
                            onConnectionTypeSelected(it)
                        }
                    }
                )
            }
        }
    }

    private fun onTryAgainClicked() {
        // The result arrives asynchronously through currentDeviceProcessingState, which drives the
        // content above.
        deviceSettingsViewModel.getAlarmHubDetails(setupDataViewModel.alarmSetupData.alarmId)
    }

    private fun onDismissSetup(isCleanUpRequired: Boolean) {
        // true hands cleanup to the view model; false only finishes the host activity, skipping
        // that cleanup.
        if (isCleanUpRequired) {
            setupDataViewModel.dismissSetup()
        } else {
            requireActivity().finish()
        }
    }

    private fun onAlarmHubConnected() {
        findNavController().navigate(SelectInternetConnectionTypeFragmentDirections.actionSelectInternetConnectionTypeToToHubSuccessfullySetup())
    }

    private fun navigateToEthernetCable() {
        findNavController().navigate(SelectInternetConnectionTypeFragmentDirections.actionSelectInternetConnectionTypeToConnectEthernetCableFragment())
    }

    private fun launchWifiSetup() {
        // Falls back to an empty URL when the resources carry no product image.
        val hubImageUrl = setupDataViewModel.deviceResources.mainImageUrls?.productImage ?: ""
        // The cast throws if the setup data is not an AlarmHub, so this screen needs hub setup
        // data.
        wifiSetupLauncher.launch(AlarmWifiSetupActivity.createIntent(requireContext(), setupDataViewModel.alarmSetupData as AlarmHub, hubImageUrl, true, false, true))
    }

    private fun onConnectionTypeSelected(internetConnectionType: InternetConnectionType) {
        when (internetConnectionType) {
            InternetConnectionType.Ethernet -> navigateToEthernetCable()
            InternetConnectionType.Wifi -> launchWifiSetup()
        }
    }
}
