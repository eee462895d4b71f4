package com.brabefen.luna.alarms.deviceSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import dagger.hilt.android.AndroidEntryPoint
import androidx.annotation.StringRes
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.ui.common.universal.setting.BannerState
import com.brabefen.luna.ui.common.universal.setting.EditDeviceNameScreen as EditDeviceNameScreenContent
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.CursorSelection

import kotlinx.coroutines.flow.collectLatest

import org.slf4j.LoggerFactory

/**
 * Logger for the warnings written when a name verification result is a failure or an unexpected
 * success.
 */
private val logger = LoggerFactory.getLogger("EditDeviceNameFragment")

/**
 * The name of the device whose settings page is open (the activity's current device). A new name is
 * saved to the cloud with the device's other settings.
 */
@AndroidEntryPoint
class EditDeviceNameFragment : Fragment() {

    // Scoped to the host activity, so this fragment shares the same view model instance, and so
    // its current device and pending updatedProperties, with other fragments of that activity.
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The default Fragment result is ignored; the view returned is the ComposeView built
        // below.
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                val device by viewModel.currentDevice.collectAsState()
                EditDeviceNameScreen(
                    alarmDevice = device,
                    onNavigateBack = { findNavController().popBackStack() },
                    onSaveChanges = { toRename, name ->
                        viewModel.updatedProperties.addProperty("name", name)
                        viewModel.updateAlarmDevice(toRename)
                    },
                    viewModel = viewModel,
                    titleRes = R.string.device_setting_name
                )
            }
        }
    }
}

@Composable
fun EditDeviceNameScreen(
    alarmDevice: AlarmDevice,
    onNavigateBack: () -> Unit,
    onSaveChanges: (AlarmDevice, String) -> Unit,
    viewModel: AlarmDeviceSettingsViewModel,
    @StringRes titleRes: Int
) {
    // Remembered without a key, so later changes to alarmDevice do not reset it. It is the
    // baseline for detecting unsaved edits and only moves forward after a save is reported
    // successful.
    val originalName = remember { mutableStateOf(alarmDevice.name) }
    // The edited text starts equal to the saved name, so the screen opens with nothing to save.
    val newDeviceName = remember { mutableStateOf(originalName.value) }
    // Only a Success here lets the screen render; its device list is also what checkNameAndSave
    // compares names against.
    val allDevices = viewModel.allAlarmDevicesProcessingState.collectAsState()
    // Holds the result of the latest verifyDeviceName call, which drives the failure flag kept in
    // isSaving.
    val newName = viewModel.deviceNameProcessingState.collectAsState()
    // Despite its name, this is true after a failed name verification. While true, the
    // verify-failed helper text shows and hasUnsavedChanges is forced false.
    val isSaving = remember { mutableStateOf(false) }
    val focusRequestor = remember { MutableInteractionSource() }
    val focusManager = LocalFocusManager.current
    val confirmationDialogVisible = remember { mutableStateOf(false) }
    val bannerState = remember { mutableStateOf(BannerState.NO_BANNER) }

    // The system back gesture takes the same route as the top bar back button, so both raise the
    // discard dialog under the same conditions.
    BackHandler {
        handleDoneClick(
            onNavigateBack,
            originalName,
            newDeviceName,
            confirmationDialogVisible
        )
    }

    // Keyed on the verification result, so it reruns each time a new result arrives. Results that
    // are neither Success nor Failure change nothing.
    LaunchedEffect(newName.value) {
        if (newName.value is ViewModelResult.Success) {
            handleDeviceNameSuccess(
                isSaving,
                newName.value as ViewModelResult.Success<AlarmDeviceSettingsViewModel.DeviceNameViewState>
            )
        } else if (newName.value is ViewModelResult.Failure) {
            handleDeviceNameFailure(isSaving, newName.value as ViewModelResult.Failure<*>)
        }
    }

    // Keyed on Unit, so the collection starts once and lasts as long as this composable stays
    // composed. After a successful save, originalName catches up with the edited text, which turns
    // isNameChanged false and stops the discard prompt.
    LaunchedEffect(Unit) {
        viewModel.changeSavedSuccessfully.collectLatest { changeCompletedSuccessfully ->
            if (changeCompletedSuccessfully) {
                bannerState.value = BannerState.BANNER_SUCCESS
                originalName.value = newDeviceName.value
            } else {
                bannerState.value = (BannerState.BANNER_FAILURE)
            }
        }
    }

    // Any state other than Success draws nothing. This also keeps the cast in checkNameAndSave
    // valid, since onSubmit only exists inside this branch.
    when (allDevices.value) {
        is ViewModelResult.Success -> {
            Box(
                contentAlignment = Alignment.TopStart,
            ) {
                // Typed text is cut to 40 characters, and each edit, clearing included, is sent
                // for verification. isNameChanged is true only when the text differs from
                // originalName and no verification failure is showing. Network and progress
                // dialogs are fixed off. The discard dialog's positive button leaves without
                // saving, and its negative button only hides the dialog.
                EditDeviceNameScreenContent(
                    interactionSource = focusRequestor,
                    onBackButtonClick = {
                        handleDoneClick(
                            onNavigateBack,
                            originalName,
                            newDeviceName,
                            confirmationDialogVisible
                        )
                    },
                    bannerState = bannerState.value,
                    topBarTitleResId = titleRes,
                    currentName = newDeviceName.value,
                    supportingText = if (isSaving.value) stringResource(R.string.show_alarm_device_name_verify_failed) else "",
                    onNameChange = {
                        newDeviceName.value = it.take(40)
                        viewModel.verifyDeviceName(newDeviceName.value)
                    },
                    onClearText = {
                        newDeviceName.value = ""
                        viewModel.verifyDeviceName(newDeviceName.value)
                    },
                    nameError = isSaving.value,
                    onSubmit = {
                        checkNameAndSave(
                            focusManager,
                            onSaveChanges,
                            alarmDevice,
                            allDevices,
                            newDeviceName,
                            bannerState,
                            isSaving
                        )
                    },
                    isNameChanged = originalName.value != newDeviceName.value && !isSaving.value,
                    showDiscardDialog = confirmationDialogVisible.value,
                    showNetworkErrorDialog = false,
                    onDismissNetworkDialog = {},
                    onRetryLastOperation = {},
                    showProgressDialog = false,
                    onPositiveButtonClick = {
                        onNavigateBack()
                    },
                    onNegativeButtonClick = {
                        confirmationDialogVisible.value = false
                    },
                    brightness = 40,
                    onDismissBanner = {
                        bannerState.value = (BannerState.NO_BANNER)
                    },
                    cursorSelection = CursorSelection.END,
                )
            }
        }
        else -> {}
    }
}

/**
 * Rejects a name that exactly matches any listed device's name by showing the failure banner, and
 * otherwise saves it. The match is case-sensitive: "Kitchen" blocks "Kitchen" but not "kitchen".
 * If the list includes this device, submitting its unchanged name also matches.
 */
private fun checkNameAndSave(
    focusManager: FocusManager,
    onSaveChanges: (AlarmDevice, String) -> Unit,
    device: AlarmDevice,
    allDevices: State<ViewModelResult<List<AlarmDevice>>>,
    newDeviceName: MutableState<String>,
    bannerState: MutableState<BannerState>,
    isSaving: MutableState<Boolean>
) {
    // This cast holds only because the function is reached from the Success branch of the screen.
    val allDevicesLocal = (allDevices.value as ViewModelResult.Success<List<AlarmDevice>>).value
    val deviceNames = allDevicesLocal.map {
        it.name
    }

    if (deviceNames.contains(newDeviceName.value)) {
        bannerState.value = (BannerState.BANNER_FAILURE)
    } else {
        // Clears the failure flag and drops focus, which closes the keyboard, before handing the
        // device and name to onSaveChanges.
        isSaving.value = false
        focusManager.clearFocus()
        onSaveChanges(
            device,
            newDeviceName.value
        )
    }
}

/**
 * Picks the exit path. With original "Lamp": text "Lamp" navigates back at once; text "Desk" shows
 * the discard dialog; blank text such as "" or "  " always shows the dialog, so the user cannot
 * silently leave with an empty name.
 */
private fun handleDoneClick(
    onNavigateBack: () -> Unit,
    originalName: MutableState<String>,
    newDeviceName: MutableState<String>,
    confirmationDialogVisible: MutableState<Boolean>
) {
    if (originalName.value != newDeviceName.value && newDeviceName.value.isBlank().not()) {
        confirmationDialogVisible.value = (true)
    } else if (newDeviceName.value.isBlank().not()) {
        onNavigateBack()
    } else {
        confirmationDialogVisible.value = (true)
    }
}

private fun handleDeviceNameFailure(
    isSaving: MutableState<Boolean>,
    failure: ViewModelResult.Failure<*>
) {
    // Every failure raises the flag; the error tag only changes which warning is logged.
    isSaving.value = true
    if (failure.tag is AlarmDeviceSettingsViewModel.EditDeviceNameError.EmptyNameError) {
        logger.warn("viewState failure with EmptyNameError in EditDeviceNameScreen")
    } else {
        logger.warn("viewState failure with no type in EditDeviceNameScreen")
    }
}

private fun handleDeviceNameSuccess(
    isSaving: MutableState<Boolean>,
    success: ViewModelResult.Success<AlarmDeviceSettingsViewModel.DeviceNameViewState>
) {
    // SaveDeviceNameData is matched by type and DeviceNameVerified by equality. Both clear the
    // failure flag. Any other success value leaves it as it was, so an earlier failure stays
    // shown.
    val successValue = success.value
    if (successValue is AlarmDeviceSettingsViewModel.DeviceNameViewState.SaveDeviceNameData ||
        successValue == AlarmDeviceSettingsViewModel.DeviceNameViewState.DeviceNameVerified
    ) {
        isSaving.value = false
    } else {
        logger.warn("viewState success with no data in EditDeviceNameScreen")
    }
}
