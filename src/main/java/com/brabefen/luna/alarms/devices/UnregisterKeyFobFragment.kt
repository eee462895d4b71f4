/*
 * Removes a key fob in two steps and then closes the activity. The button calls confirmDeletion,
 * which copies the fob, its resources and its credential ids into the setup view model and asks
 * the code view model to delete the credential. The screen watches updateCredentials, and once it
 * succeeds with a delete-credentials state it calls deleteAlarmDevice. It then watches
 * deleteDeviceProcessingState: a spinner shows while processing, success finishes the activity and
 * failure shows the banner. All three view models are activity-scoped, so their state outlives
 * this fragment.
 */
package com.brabefen.luna.alarms.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.dto.AlarmCredentialType
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsViewModel
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.KeyFob
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * Removes the user's key fob from the alarm: its credential first, then the device. Opened from the
 * fob's details page; back returns there and a removal ends the credentials flow.
 */
@AndroidEntryPoint
class UnregisterKeyFobFragment : Fragment() {

    /**
     * Scoped to the activity through activityViewModels, so other fragments of that activity share
     * these instances, including currentDevice and userCredentials.
     */
    private val settingsViewModel: AlarmDeviceSettingsViewModel by activityViewModels()
    private val codeViewModel: DigitalPersonalCodeViewModel by activityViewModels()
    private val setupViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()

    /**
     * The status bar colour becomes the banner tint. A successful removal finishes the whole
     * activity instead of popping back to the previous destination.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                UnregisterKeyFobScreen(
                    settingsViewModel, codeViewModel, setupViewModel, requireActivity().window.statusBarColor,
                    onNavigateBack = { findNavController().popBackStack() },
                    onDeleted = { requireActivity().finish() }
                )
            }
        }
}

/**
 * The screen is driven by three flows: the credential delete in updateCredentials, the device
 * delete in deleteDeviceProcessingState and the image data in deviceResources. One banner flag
 * serves errors from both delete steps.
 */
@Composable
fun UnregisterKeyFobScreen(
    settingsViewModel: AlarmDeviceSettingsViewModel,
    codeViewModel: DigitalPersonalCodeViewModel,
    setupViewModel: AlarmDeviceSetupDataViewModel,
    bannerColor: Int,
    onNavigateBack: () -> Unit,
    onDeleted: () -> Unit
) {

    // remember keeps the flag across recompositions but not across configuration changes, because
    // it is not rememberSaveable.
    val showNegativeBanner = remember { mutableStateOf(false) }

    // Read as a plain value on each composition, not collected as state. When it is null, the
    // button still fills the setup data but starts no delete.
    val response = codeViewModel.userCredentials
    val codeState = codeViewModel.updateCredentials.collectAsState()
    val messageState = settingsViewModel.deleteDeviceProcessingState.collectAsState()
    // This is used for the product image and is also copied into the setup data when the button is
    // pressed.
    val deviceResourcesState = settingsViewModel.deviceResources.collectAsState()

    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
        ) {
            Box(
                contentAlignment = Alignment.TopStart,
            ) {
                Scaffold(topBar = {
                    PelneTroTopBar(
                        title = stringResource(R.string.unregister_key_fob_title),
                        iconId = Icons.ARROW_LEFT.resId,
                        onNavClick = onNavigateBack
                    )
                }, content = { paddingValues ->
                    Column(
                        modifier = Modifier
                            .padding(paddingValues)
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing24),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ProductImage(
                            imageUrl = deviceResourcesState.value.mainImageUrls?.productImage ?: ""
                        )

                        PelneTroParagraphMediumText(
                            text = stringResource(R.string.unregister_key_fob_confirmation_message),
                            modifier = Modifier.padding(
                                horizontal = MainTheme.dimens.spacing16
                            )
                        )
                    }
                }, bottomBar = {
                    PelneTroButtonDock {
                        // The button reuses the title string as its label. Each press runs
                        // confirmDeletion again, with no guard against a delete already in
                        // progress.
                        PelneTroPrimaryButton(buttonText = stringResource(R.string.unregister_key_fob_title),
                            onClick = {
                                confirmDeletion(
                                    setupViewModel,
                                    response,
                                    codeViewModel,
                                    settingsViewModel,
                                    deviceResourcesState
                                )
                            })
                    }
                })

                // The Failure effect is keyed on the failure value, so the banner is raised again
                // only when a different failure arrives. Success states other than
                // DeleteCredentialsResponseState leave the screen unchanged.
                when (val result = codeState.value) {
                    is ViewModelResult.Failure -> LaunchedEffect(result) { showNegativeBanner.value = true }
                    is ViewModelResult.Processing -> PelneTroProgressSpinnerModal(
                        stringResource(R.string.unregister_key_fob_progress)
                    )

                    is ViewModelResult.Success -> {
                        // Credentials are gone, so the device itself can be removed now
                        if (result.value is DigitalPersonalCodeViewModel.DigitalCodeViewModelState.DeleteCredentialsResponseState) {
                            // The Unit key runs this once for as long as this branch stays in
                            // composition. If the state leaves Success and returns, the delete is
                            // launched again.
                            LaunchedEffect(key1 = Unit) {
                                // This is a nullable cast. A null currentDevice returns early, so
                                // no device delete happens and the credential stays removed.
                                val device = settingsViewModel.currentDevice.value as AlarmDevice?
                                settingsViewModel.deleteAlarmDevice(device ?: return@LaunchedEffect)
                            }
                        }
                    }
                }

                // Tracks the second step, the device delete, once the first has removed the
                // credential. Either step failing raises the same network error banner.
                val credentialRemoved = (codeState.value as? ViewModelResult.Success)?.value is
                    DigitalPersonalCodeViewModel.DigitalCodeViewModelState.DeleteCredentialsResponseState
                // Because of this gate, any value in deleteDeviceProcessingState is ignored until
                // the credential step has succeeded. On Success, onDeleted runs directly during
                // composition, not inside an effect.
                if (credentialRemoved) when (messageState.value) {
                    is ViewModelResult.Failure -> LaunchedEffect(messageState.value) { showNegativeBanner.value = true }
                    is ViewModelResult.Processing -> PelneTroProgressSpinnerModal(
                        stringResource(R.string.unregister_key_fob_progress)
                    )

                    is ViewModelResult.Success -> onDeleted()
                }

                // Both steps share this banner. The persistent banner stays until it is dismissed,
                // and onDismiss stores whatever visibility the banner reports.
                PelneTroNegativeBanner(
                    message = stringResource(id = R.string.network_error),
                    visible = showNegativeBanner.value,
                    tintColor = Color(bannerColor),
                    persistent = true,
                    dismissible = true,
                    onDismiss = {
                        showNegativeBanner.value = it
                    })
            }
        }
    }
}

/**
 * Stages the key fob's data in the setup view model and then starts the credential delete. The
 * result is not returned here. It arrives through codeViewModel.updateCredentials, which
 * UnregisterKeyFobScreen observes.
 */
private fun confirmDeletion(
    setupViewModel: AlarmDeviceSetupDataViewModel,
    response: CredentialsResponse?,
    codeViewModel: DigitalPersonalCodeViewModel,
    settingsViewModel: AlarmDeviceSettingsViewModel,
    deviceResourcesState: State<DeviceResourcesResponse>
) {

    // This is a hard cast, so currentDevice must hold a KeyFob. A null value or any other device
    // type throws before anything is staged.
    val device = settingsViewModel.currentDevice.value as KeyFob
    // Device and resources are staged even when response is null, so a press without credentials
    // still changes the setup data.
    setupViewModel.updateAlarmSetupData(device)
    setupViewModel.setDeviceResources(deviceResources = deviceResourcesState.value)

    // With no credentials nothing is deleted and updateCredentials does not change, so no spinner
    // or banner appears.
    response?.let {
        // The credential id and the areaArm area ids are stored before the delete request is made.
        setupViewModel.setUserCredentialsId(it.credentialId)
        setupViewModel.setUserSecurityAreaIds(it.areaArm)

        // The request is tagged as a KeyFob credential. A Success holding
        // DeleteCredentialsResponseState is what lets the screen go on to remove the device
        // itself.
        codeViewModel.deleteAlarmCredentials(
            it.alarmId,
            it.credentialId,
            AlarmCredentialType.KeyFob
        )
    }
}
