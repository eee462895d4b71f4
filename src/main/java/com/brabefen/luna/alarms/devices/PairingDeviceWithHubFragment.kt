/*
 * Hosts the Compose UI for pairing an alarm device with a hub. It first asks the settings view
 * model for the current device's details and goes to the success destination once that device
 * reports online. Otherwise it waits for the hub to report a newly added device.
 * showCurrentDeviceStatus and waitForNewDevice call each other, and a failed wait re-runs the
 * status check with isPairing true, where an offline device leads to the error destination. Both
 * view models are activity-scoped, so setup data and hub are shared with the other fragments of
 * the flow.
 */
package com.brabefen.luna.alarms.devices

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsViewModel
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.AlarmKeypad
import com.brabefen.luna.alarms.model.BreakInSensor
import com.brabefen.luna.alarms.model.Button
import com.brabefen.luna.alarms.model.DoorContact
import com.brabefen.luna.alarms.model.KeyFob
import com.brabefen.luna.alarms.model.PirAlarmDevice
import com.brabefen.luna.alarms.model.Siren
import com.brabefen.luna.alarms.model.SmokeSensor
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class PairingDeviceWithHubFragment : Fragment() {

    /**
     * Activity-scoped, so this instance and its device-detail state are the same ones other
     * fragments in the activity use.
     */
    private val settingsViewModel: AlarmDeviceSettingsViewModel by activityViewModels()
    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()

    @Composable
    fun waitForNewDevice(hub: AlarmHub, isHioActive: Boolean) {
        // Starts as Processing, so the processing screen shows until the wait emits its first
        // result.
        val alarmDeviceResult by setupDataViewModel.newDeviceState.collectAsState(ViewModelResult.Processing.forEvent())

        // Keyed on Unit, so the wait starts once when this composable enters composition and is
        // not restarted by recomposition.
        LaunchedEffect(Unit) {
            setupDataViewModel.waitForNewAlarmDeviceAdded(hub)
        }

        val pairingResult = alarmDeviceResult
        // On Failure the status check runs again with isPairing true. If the device is still
        // offline, that check navigates to the error screen instead of waiting again, which ends
        // the loop.
        when (pairingResult) {
            is ViewModelResult.Processing -> {
                // A missing image URL falls back to an empty string rather than null.
                val imageUrl = setupDataViewModel.deviceResources.mainImageUrls?.productImage ?: ""
                PairingProcessingScreen(
                    imageUrl = imageUrl,
                    onDismiss = { setupDataViewModel.dismissSetup() },
                    isHioActive = isHioActive
                )
            }
            is ViewModelResult.Success -> LaunchedEffect(Unit) { navigateToSuccess() }
            is ViewModelResult.Failure -> showCurrentDeviceStatus(
                true,
                setupDataViewModel.alarmSetupData,
                setupDataViewModel.currentHub,
                setupDataViewModel,
                isHioActive
            )
        }
    }

    fun navigateToSuccess() {
        // Clears the view model's composite disposable before leaving this screen, so its
        // subscriptions are released on success.
        setupDataViewModel.clearCompositeDisposable()
        findNavController().navigate(PairingDeviceWithHubFragmentDirections.actionPairingDeviceWithHubToDeviceSuccessfullyPairedToTheHub())
    }

    fun navigateToError() {
        findNavController().navigate(PairingDeviceWithHubFragmentDirections.actionPairingDeviceWithHubToErrorPairingDeviceToHubFragment())
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // A single ComposeView built on the activity context holds the whole screen, so
        // onCreateView inflates no layout.
        val composeView = ComposeView(requireActivity())
        composeView.setContent {
            // The showPairingDeviceHint value is passed down unchanged as isHioActive.
            val hideHint by setupDataViewModel.showPairingDeviceHint.collectAsState()
            val finishActivity by setupDataViewModel.finishActivity.collectAsState(false)

            // When the finish flag turns true, the effect clears the task stack and opens the
            // keychain activity once, not on every recomposition.
            if (finishActivity) {
                LaunchedEffect(Unit) {
                    LunaIntents.clearStackAndStartKeychainActivity(requireActivity())
                }
            }

            // The first check uses isPairing false, so an offline device leads to waiting rather
            // than to the error screen.
            showCurrentDeviceStatus(
                isPairing = false,
                device = setupDataViewModel.alarmSetupData,
                hub = setupDataViewModel.currentHub,
                model = setupDataViewModel,
                isHioActive = hideHint
            )
        }
        return composeView
    }

    @Composable
    fun showCurrentDeviceStatus(isPairing: Boolean = false, device: AlarmDevice, hub: AlarmHub, model: AlarmDeviceSetupDataViewModel, isHioActive: Boolean) {
        // The spinner is drawn on top of whatever the when below renders, for as long as deletion
        // is in progress.
        val deleting by model.deletingAlarmDevice.collectAsState()

        // The remembered flag keeps the quit dialog open across recompositions. Confirming closes
        // it before calling dismissSetup.
        var quitDialogRequested by remember {mutableStateOf(false)}
        if(deleting){
            ProgressSpinnerModalDefaultText()
        }

        if(quitDialogRequested) {
            QuitDeviceSetUpConfirmationDialog(
                onDismissClicked = {
                    quitDialogRequested = false
                },
                onConfirmClicked = {
                    quitDialogRequested = false
                    model.dismissSetup()
                }
            )
        }

        val ds by settingsViewModel.currentDeviceProcessingState.collectAsState(ViewModelResult.Processing.forEvent())
        // The details request runs once per entry into composition and forwards isPairing to the
        // settings view model.
        LaunchedEffect(Unit) {
            settingsViewModel.getAlarmDeviceDetails(hub.ID, device.getID(), isPairing)
        }

        val deviceResult = ds
        return when (deviceResult) {
            is ViewModelResult.Success -> {
                // The device counts as paired once it reports being online
                val pairedDevice = deviceResult.value
                // Any device type not listed here counts as offline.
                val status = when (pairedDevice) {
                    is AlarmKeypad -> pairedDevice.status.online
                    is Button -> pairedDevice.status.online
                    is Siren -> pairedDevice.status.online
                    is DoorContact -> pairedDevice.status.online
                    is KeyFob -> pairedDevice.status.online
                    is SmokeSensor -> pairedDevice.status.online
                    is BreakInSensor -> pairedDevice.status.online
                    is PirAlarmDevice -> pairedDevice.status.online
                    else -> false
                }
                when {
                    // Example: a Siren whose status is online goes to success whatever isPairing
                    // is. An offline one goes to error when isPairing is true, and otherwise to
                    // waitForNewDevice.
                    status -> LaunchedEffect(Unit) { navigateToSuccess() }
                    isPairing -> LaunchedEffect(Unit) { navigateToError() }
                    else -> waitForNewDevice(hub, isHioActive)
                }
            }
            is ViewModelResult.Processing -> {
                // Loading state of the details request shows the same processing screen as the
                // wait does.
                val imageUrl = setupDataViewModel.deviceResources.mainImageUrls?.productImage ?: ""
                PairingProcessingScreen(
                    imageUrl = imageUrl,
                    onDismiss = { setupDataViewModel.dismissSetup() },
                    isHioActive = isHioActive
                )
            }
            else -> LaunchedEffect(Unit) { navigateToError() }
        }
    }
}
