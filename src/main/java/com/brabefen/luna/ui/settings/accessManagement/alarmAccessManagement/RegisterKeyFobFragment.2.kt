package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.dto.AddDeviceToAlarmRequest
import com.brabefen.luna.alarms.data.dto.AlarmCredentialType
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.alarms.devices.AlarmDeviceSetupDataViewModel
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel
import com.brabefen.luna.alarms.model.KeyFob
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.ui.devices.AddingDeviceToHouseViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun RegisterKeyFobScreen(
    alarmDeviceSetupDataViewModel: AlarmDeviceSetupDataViewModel,
    addingDeviceViewModel: AddingDeviceToHouseViewModel,
    viewModel: DigitalPersonalCodeViewModel,
    deviceColor: Int,
    onBackPressed: () -> Unit,
    onSetupComplete: () -> Unit,
    onCancelPressed: () -> Unit,
    addKeyFob: suspend (houseId: String, addDeviceToAlarmRequest: AddDeviceToAlarmRequest) -> Unit
) {
    // Starts as Processing, so neither the failure nor the success handling runs before the view
    // model emits.
    val viewState by addingDeviceViewModel.viewState.collectAsState(ViewModelResult.Processing.forEvent())
    val updateUserCredentialsViewState by viewModel.deleteUserCredentialsViewState.collectAsState()

    val scope = rememberCoroutineScope()

    val personalCodeCaptured = remember {
        // Computed from the state at first composition only, since remember keeps it; afterwards
        // it changes only through the positive banner's close callback.
        mutableStateOf((updateUserCredentialsViewState as? ViewModelResult.Success) != null)
    }
    val showErrorBanner = remember { mutableStateOf(false) }
    val showSpinner = remember { mutableStateOf(false) }

    // Resolved here because stringResource is composable and cannot be called from the coroutine
    // in the click handler.
    val keyFobName = stringResource(id = 2132084268)

    when (val state = viewState) {
        is ViewModelResult.Failure -> {
            showSpinner.value = false
            showErrorBanner.value = true
        }

        is ViewModelResult.Processing -> {
            // no-op
        }

        is ViewModelResult.Success -> {
            // The cast assumes the success value is a KeyFob; any other type throws
            // ClassCastException.
            val keyFob = state.value as KeyFob

            // Keyed on Unit, so the credential update runs once each time the Success branch
            // enters composition; recompositions while still in Success do not repeat it, but
            // leaving and re-entering the branch relaunches it.
            LaunchedEffect(key1 = Unit) {
                // Type and key fob ID are put on the shared request before
                // updateAlarmUserCredentials is called, so both are already set when that call
                // runs.
                viewModel.updateUserCredentialsRequest.addProperty(
                    "type",
                    AlarmCredentialType.KeyFob.value
                )
                viewModel.updateUserCredentialsRequest.addProperty(
                    "keyFobID",
                    keyFob.ID
                )
                viewModel.updateAlarmUserCredentials(
                    keyFob.alarmId,
                    alarmDeviceSetupDataViewModel.userCredentialsId
                )
                alarmDeviceSetupDataViewModel.updateAlarmSetupData(keyFob)
            }
        }
    }

    LaunchedEffect(key1 = Unit) {
        // Collects for as long as the screen is composed. Only a response holding at least one
        // KeyFob-type credential finishes setup; a null response or null credentials list is
        // ignored.
        viewModel.credentialsUpdated.collectLatest { credentialsResponse ->
            if (credentialsResponse?.credentials?.any { it.type == AlarmCredentialType.KeyFob.value } == true) {
                onSetupComplete()
            }
        }
    }

    BackHandler(onBack = onBackPressed)

    MainTheme {
        Surface {
            Box(Modifier.fillMaxSize()) {
                Scaffold(
                    topBar = {
                        PelneTroTopBar(
                            title = stringResource(id = 2132086600),
                            navIcon = Icons.ARROW_LEFT.resId,
                            onNavClick = onBackPressed
                        )
                    }
                ) {
                    Column(
                        modifier = Modifier
                            .padding(it)
                            .fillMaxSize()
                    ) {
                        // weight(1f) gives the list the leftover height so the button dock stays
                        // at the bottom.
                        LazyColumn(
                            modifier = Modifier
                                .weight(1f)
                        ) {
                            populateItems(alarmDeviceSetupDataViewModel, this)
                        }
                        PelneTroDoubleButtonDock(
                            firstButton = {
                                PelneTroPrimaryButton(
                                    text = stringResource(id = 2132086600)
                                ) {
                                    // The spinner shows at once; in this function only the Failure
                                    // branch clears it.
                                    showSpinner.value = true
                                    scope.launch {
                                        val alarmId =
                                            alarmDeviceSetupDataViewModel.alarmSetupData.alarmId
                                        val userSecurityAreaIds =
                                            alarmDeviceSetupDataViewModel.userSecurityAreaIds
                                        val deviceId =
                                            alarmDeviceSetupDataViewModel.alarmSetupData.serial
                                        val deviceName =
                                            addingDeviceViewModel.keyFobDeviceName(keyFobName)
                                        addKeyFob(
                                            alarmId,
                                            AddDeviceToAlarmRequest(
                                                userSecurityAreaIds, deviceId
                                                , "",
                                                deviceName
                                            )
                                        )
                                    }
                                }
                            },
                            secondButton = {
                                PelneTroTertiaryButton(
                                    text = stringResource(id = 2132084958),
                                    onClick = onCancelPressed
                                )
                            }
                        )
                    }
                }
                // Banners come after the Scaffold in the Box so they draw over the content.
                PelneTroPositiveBanner(
                    title = stringResource(id = 2132087304),
                    showBanner = personalCodeCaptured.value,
                    onVisibleChange = { personalCodeCaptured.value = it },
                    backgroundColor = Color(deviceColor),
                    showCloseButton = true
                )
                PelneTroNegativeBanner(
                    title = stringResource(id = 2132084278),
                    description = stringResource(id = 2132086469),
                    showBanner = showErrorBanner.value,
                    onVisibleChange = { showErrorBanner.value = it },
                    backgroundColor = Color(deviceColor),
                    showCloseButton = true,
                    showIcon = true
                )

                // Placed last so the modal spinner covers the banners and buttons.
                if (showSpinner.value) {
                    ProgressSpinnerModalDefaultText()
                }
            }
        }
    }
}

private fun populateItems(
    viewModel: AlarmDeviceSetupDataViewModel,
    scope: LazyListScope
) {
    scope.item {
        // A null mainImageUrls or productImage falls back to an empty URL string instead of
        // passing null.
        ProductImage(imageUrl = viewModel.deviceResources.mainImageUrls?.productImage.orEmpty())
        PelneTroVerticalSpacer20()
    }
    scope.item {
        Text(text = stringResource(id = R.string.register_key_fob_title))
    }
    scope.item {
        Text(text = stringResource(id = R.string.register_key_fob_description))
    }
}
