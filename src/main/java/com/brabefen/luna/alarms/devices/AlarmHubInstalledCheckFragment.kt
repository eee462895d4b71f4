/*
 * Shows a gate screen in the alarm device setup flow that loads the user's hubs and decides
 * whether to move on. It fetches the hub list through ChooseHubViewModel and the default hub
 * product image through DeviceSetupInitViewModel. From the hub result it draws a spinner, an error
 * screen or a single-button information screen. When houses is null or non-empty it navigates at
 * once, either popping back when the shared setup data records a back press, or going to button
 * config or device setup depending on the device type. One remembered boolean, set by the close,
 * dismiss and back handlers, controls the quit confirmation dialog.
 */
package com.brabefen.luna.alarms.devices

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController

import com.brabefen.luna.alarms.common.DeviceSetupInitViewModel
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.alarms.devices.choosehub.ChooseHubViewModel
import com.brabefen.luna.alarms.hub_setup.QuitHubSetUpConfirmationDialog
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult

import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class AlarmHubInstalledCheckFragment: Fragment() {
    /**
     * Scoped to the host activity rather than this fragment, so alarmSetupData and userClickedBack
     * outlive this fragment and are the same instance any other fragment of that activity
     * receives.
     */
    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()
    private val chooseHubViewModel: ChooseHubViewModel by viewModels()
    private val deviceSetupInitViewModel: DeviceSetupInitViewModel by viewModels()

    /**
     * Assigned in onCreateView before any content is composed, so onContinueClicked can read
     * deviceType without hitting an uninitialized lateinit.
     */
    private lateinit var setupAlarmData: AlarmDevice

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        setupAlarmData = setupDataViewModel.alarmSetupData
        return ComposeView(requireContext()).apply {
            setContent {
                val chooseHubUserInput = chooseHubViewModel.viewState.collectAsState()
                val defaultDeviceResources = deviceSetupInitViewModel.deviceResourcesViewState.collectAsState()
                // The Unit key makes the fetch run once when this content enters composition, not
                // on every recomposition caused by the two collected states.
                LaunchedEffect(key1 = Unit) {
                    deviceSetupInitViewModel.getDefaultDeviceResources(AAEDeviceType.ALARM_HUB)
                }

                // Processing or Failure give an empty URL, and so does a Success whose
                // mainImageUrls or productImage is null.
                val productImage = when (defaultDeviceResources.value) {
                    is ViewModelResult.Success -> (defaultDeviceResources.value as ViewModelResult.Success<DeviceResourcesResponse>).value.mainImageUrls?.productImage ?: ""
                    else -> ""
                }

                Content(chooseHubUserInput.value, productImage) { onContinueClicked() }
            }
        }
    }

    @Composable
    fun Content(result: ViewModelResult<ChooseHubViewModel.ChooseHubScreenModel>, productImage: String, onContinue: () -> Unit) {
        // remember keeps the flag across recompositions, but it lives in the composition, so a
        // recreated view starts with the dialog hidden.
        val isQuitDialogShownState = remember { mutableStateOf(false) }
        // Drawn alongside whichever screen the when below shows. Confirming finishes the activity,
        // and dismissing clears the flag.
        if (isQuitDialogShown(isQuitDialogShownState)) {
            QuitHubSetUpConfirmationDialog({ dismissQuitDialog(isQuitDialogShownState) }, this::finishActivity)
        }

        when (result) {
            is ViewModelResult.Success -> {
                // Only an explicitly empty list shows this screen. A null houses value counts as
                // having hubs and falls through to the navigation branch.
                if (result.value.houses?.isEmpty() == true) {
                    SingleButtonInformationScreen(
                        title = stringResource(id = R.string.quit_dialog_setup_hub),
                        infoMessage = stringResource(id = R.string.quit_dialog_hub_setup_description),
                        showCloseIcon = true,
                        showBackIcon = false,
                        primaryButtonText = stringResource(R.string.quit_dialog_setup_hub),
                        productImageUrl = productImage,
                        onCloseClick = { onSingleButtonDismissed(isQuitDialogShownState) },
                        onPrimaryButtonClick = this::finishActivity
                    )
                } else {
                    // Runs once when houses is null or non-empty, so the navigation happens as
                    // soon as the hub list loads and no screen is drawn.
                    LaunchedEffect(key1 = Unit) {
                        onContinue()
                    }
                    // Leaving this screen, so no back handling is registered
                    return
                }
            }
            is ViewModelResult.Failure -> {
                // Dismissing opens the quit dialog instead of retrying. Only the primary button
                // reloads the data.
                ErrorScreen(
                    title = stringResource(R.string.alarm_devices_error),
                    message = stringResource(R.string.alarm_devices_no_devices_listed),
                    buttonText = stringResource(R.string.try_again),
                    onDismiss = { onErrorDismissed(isQuitDialogShownState) },
                    onPrimaryButtonClick = this::onTryAgainClicked
                )
            }
            is ViewModelResult.Processing -> {
                ProgressSpinnerModalDefaultText()
            }
        }
        // Reached only for the empty-houses, error and spinner states. A back press there opens
        // the quit dialog rather than leaving the screen.
        BackHandler {
            onBackHandlerTriggered(isQuitDialogShownState)
        }
    }

    private fun finishActivity() {
        requireActivity().finish()
    }

    /**
     * Clearing the flag before popping means the next time this screen auto-continues, it
     * navigates forward instead of popping again.
     */
    private fun onContinueClicked() {
        if (setupDataViewModel.userClickedBack) {
            setupDataViewModel.updateUserClickedBack(false)
            findNavController().popBackStack()
        } else {
            // BUTTON goes to button configuration selection, and every other device type goes to
            // the generic device setup.
            if (setupAlarmData.deviceType == AAEDeviceType.BUTTON) {
                findNavController().navigate(DeviceIntroFragmentDirections.actionGlobalButtonConfigSelection())
            } else {
                findNavController().navigate(DeviceIntroFragmentDirections.actionGlobalDeviceSetup())
            }
        }
    }

    /**
     * Both sources are reloaded. The hub result decides which screen shows, while the resources
     * only supply the product image.
     */
    private fun onTryAgainClicked() {
        chooseHubViewModel.loadUserAlarms()
        deviceSetupInitViewModel.getDefaultDeviceResources(AAEDeviceType.ALARM_HUB)
    }

    /**
     * Every helper reads or writes the same MutableState passed in by Content. Three paths set it
     * to true, and only dismissQuitDialog sets it to false.
     */
    companion object {
        private fun onErrorDismissed(isQuitDialogShown: MutableState<Boolean>) {
            setQuitDialogShown(isQuitDialogShown, true)
        }

        private fun onSingleButtonDismissed(isQuitDialogShown: MutableState<Boolean>) {
            setQuitDialogShown(isQuitDialogShown, true)
        }

        private fun onBackHandlerTriggered(isQuitDialogShown: MutableState<Boolean>) {
            setQuitDialogShown(isQuitDialogShown, true)
        }

        private fun dismissQuitDialog(isQuitDialogShown: MutableState<Boolean>) {
            setQuitDialogShown(isQuitDialogShown, false)
        }

        private fun isQuitDialogShown(isQuitDialogShown: MutableState<Boolean>): Boolean {
            return isQuitDialogShown.value
        }

        private fun setQuitDialogShown(isQuitDialogShown: MutableState<Boolean>, value: Boolean = true) {
            isQuitDialogShown.value = value
        }
    }
}
